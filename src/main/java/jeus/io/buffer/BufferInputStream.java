/*
 * Reads from the Buffer's current ByteBuffer, fetched on every call, so a buffer grown by
 * Buffer.reallocate is still read.
 */
package jeus.io.buffer;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a Buffer, advancing its position.
 */
public class BufferInputStream extends InputStream {
	private final Buffer buffer;

	public BufferInputStream(Buffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		ByteBuffer bytes = buffer.byteBuffer();
		// Masking keeps a stored byte 0xFF from reading as -1, the end-of-stream value.
		return bytes.hasRemaining() ? bytes.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		ByteBuffer bytes = buffer.byteBuffer();
		// A zero-length request returns 0 even when nothing remains.
		if (len == 0) {
			return 0;
		}
		if (!bytes.hasRemaining()) {
			return -1;
		}
		len = Math.min(len, bytes.remaining());
		bytes.get(b, off, len);
		return len;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
