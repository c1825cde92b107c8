package jeus.io.handler;

import java.io.IOException;

/**
 * Told of each message a StreamHandler reads and of the failure that closes it.
 */
public interface StreamHandlerListener {
	void receiveMessage(Object message, StreamHandler handler);

	void receiveException(IOException e, StreamHandler handler);
}
