package jeus.io.handler;

import java.io.IOException;

import jeus.io.buffer.Buffer;

/**
 * Reads a body of known length from a handler's connection and hands it out in one form.
 */
public interface StreamContentBuffer {
	void resetBuffer(int appLength) throws IOException;

	boolean readBuffer() throws IOException;

	Object readObjectFromBuffer() throws IOException, ClassNotFoundException;

	byte[] readByteArrayFromBuffer();

	byte[] readByteArrayFromBuffer(int appLength);

	Buffer readToBuffer();

	Buffer readToBuffer(int appLength, boolean selectorTask);

	int readIntFromBuffer() throws IOException;

	void decreaseAppLength(int headerLength);

	void close();
}
