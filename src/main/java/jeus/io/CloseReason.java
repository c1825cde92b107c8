package jeus.io;

/**
 * Why a channel is closed: by this side or by the peer, and the failure behind it (null for a
 * graceful close).
 */
public final class CloseReason {
	private final boolean locally;
	private final Exception cause;

	private CloseReason(boolean locally, Exception cause) {
		this.locally = locally;
		this.cause = cause;
	}

	public static CloseReason locallyClosed(Exception cause) {
		return new CloseReason(true, cause);
	}

	public static CloseReason remotelyClosed(Exception cause) {
		return new CloseReason(false, cause);
	}

	public Exception getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return (locally ? "locally closed" : "remotely closed") + (cause == null ? "" : ": " + cause);
	}
}
