package jeus.transport;

/**
 * Listener of a multicast transport
 *
 */
public interface MulticastTransportListener extends TransportListener {

	/**
	 * Called when a message arrives.
	 * 
	 * @param transport transport to reply to the sender with
	 * @param message byte[] or deserialized object
	 */
	public void onMessage(MulticastTransport transport, Object message);

	/**
	 * Called when the transport fails to receive or process a message.
	 * 
	 * @param transport transport that failed
	 * @param e cause
	 */
	public void onException(LifeCycle transport, Exception e);
}
