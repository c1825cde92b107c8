package jeus.io.handler;

import jeus.io.buffer.Buffer;

/**
 * Parses messages out of a handler's read buffer, or, with its own buffer, out of the channel.
 */
public interface StreamContentReader {
	boolean hasOwnBuffer();

	ParseResult parseMessage(Buffer readBuffer) throws Exception;

	void close();
}
