/*
 * Each kind of send comes in a byte[] and an Object form, addressed to everyone, to one named
 * receiver or to a list of them.
 */
package jeus.transport;

import java.util.List;

/**
 * A transport which sends a message to all receivers or to the named ones.
 *
 */
public interface MulticastTransport {

	/**
	 * A byte[] held in a variable typed Object resolves to the Object overload at compile time,
	 * not to this one.
	 */
	public void sendMessage(byte[] message) throws TransportException;

	public void sendMessage(Object message) throws TransportException;

	public void sendMessage(String receiverName, byte[] message) throws TransportException;

	public void sendMessage(String receiverName, Object message) throws TransportException;

	public void sendMessage(List<String> receivers, byte[] message) throws TransportException;

	public void sendMessage(List<String> receivers, Object message) throws TransportException;

	public TransportListener getTransportListener();

	public void setTransportListener(TransportListener listener);
}
