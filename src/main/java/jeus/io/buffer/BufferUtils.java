/*
 * Static helpers over NIO buffers: a null-tolerant check for unread bytes across an array, and an
 * SSLEngine unwrap into a Buffer's backing ByteBuffer.
 */
package jeus.io.buffer;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public final class BufferUtils {
	private BufferUtils() {
	}

	public static boolean hasRemaining(ByteBuffer[] buffers) {
		if (buffers != null) {
			for (ByteBuffer buffer : buffers) {
				// Null entries are skipped, and the first entry with bytes left ends the scan.
				if (buffer != null && buffer.hasRemaining()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Decrypts from src into the free space of dst.
	 */
	public static SSLEngineResult unwrap(ByteBuffer src, Buffer dst, SSLEngine engine) throws SSLException {
		return engine.unwrap(src, dst.byteBuffer());
	}
}
