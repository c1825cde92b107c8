package jeus.transport;

/**
 * Failure of a transport operation.
 * 
 * Unchecked, so that it passes unchanged through code that only declares IOException.
 *
 */
public class TransportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(Throwable cause) {
		super(cause);
	}
}
