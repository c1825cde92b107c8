package jeus.io.handler;

/**
 * Run by the selector when a stream handler has been idle for its timeout.
 */
public interface TimeoutAction {
	void runTimeout(StreamHandler streamHandler);
}
