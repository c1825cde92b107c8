package jeus.io.handler;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;

/**
 * Makes the reader, writer and timeout action of each stream handler.
 */
public interface StreamContentHandlerCreator {
	StreamContentReader createContentReader(StreamHandler streamHandler, int selectorType) throws IOException;

	StreamContentWriter createContentWriter(StreamHandler streamHandler, int selectorType);

	ByteBuffer createByteBuffer(int length);

	Buffer createBuffer(int length);

	TimeoutAction createTimeoutAction();
}
