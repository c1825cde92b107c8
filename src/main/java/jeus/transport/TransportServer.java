package jeus.transport;

/**
 * A transport which accepts peers.
 *
 */
public interface TransportServer {

	public void setAcceptListener(TransportAcceptListener acceptListener);
}
