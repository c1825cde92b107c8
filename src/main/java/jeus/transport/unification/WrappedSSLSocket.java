package jeus.transport.unification;

/**
 * A socket that wants to know when the TLS handshake over it has finished.
 */
public interface WrappedSSLSocket {
	void handshakeComplete();
}
