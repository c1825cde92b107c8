/*
 * Holds the body of one message in a direct Buffer and fills it from the NIO channel through the
 * stream handler. The inherited resetBuffer sizes the buffer through resetBufferInternal. The
 * inherited readBuffer then calls read until position reaches the body length, flips the buffer,
 * and lets the read methods consume exactly that many bytes. Unread bytes left at the end are
 * carried into the next reset.
 */
package jeus.io.impl.nio.protocol.message;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.io.buffer.ByteBufferArray;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.message.ContentBuffer;
import jeus.util.ObjectInputStreamWithLoader;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class NIOContentBuffer extends ContentBuffer {
	private ClassLoader classloader;
	protected Buffer buffer;
	protected NIOStreamHandler handler;
	protected static final JeusLogger logger = JeusLogger.getLogger("jeus.io");

	public NIOContentBuffer(StreamHandler handler, ClassLoader classloader) {
		this.handler = (NIOStreamHandler) handler;
		this.classloader = classloader;
	}

	@Override
	public byte[] readByteArrayFromBuffer(int appLength) {
		byte[] result = new byte[appLength];
		buffer.get(result);
		return result;
	}

	@Override
	protected Object readObjectFromBuffer(int appLength) throws IOException, ClassNotFoundException {
		return new ObjectInputStreamWithLoader(new BufferInputStream(buffer), classloader).readObject();
	}

	@Override
	public Buffer readToBuffer(int appLength, boolean selectorTask) {
		Buffer result;

		// With copying enabled, the result is a separate direct buffer holding the next appLength
		// bytes. Otherwise a slice spanning those bytes is returned. In both cases this buffer's
		// position skips past them.
		if (JeusNetProperties.COPY_IN_READ_TO_BUFFER) {
			result = Buffer.allocateDirect(appLength);
			result.put(buffer, buffer.position(), appLength);
			buffer.position(buffer.position() + appLength);
			result.flip();
		} else {
			result = buffer.slice(buffer.position(), buffer.position() + appLength);
			buffer.position(buffer.position() + appLength);
		}


		return result;
	}

	@Override
	public int readIntFromBuffer() {
		return buffer.getInt();
	}

	@Override
	public void setReadBufferState() {
		buffer.flip();
	}

	@Override
	public int read() throws IOException {
		BufferFiller bufferFiller = new BufferFiller();
		// Secure handlers read on their associated executor instead of the caller's thread.
		// OP_READ is removed first so the selector does not dispatch this handler again while the
		// filler runs. The -1 makes readBuffer report the message as not yet complete.
		if (handler.isSecure()) {
			handler.removeEventOp(SelectionKey.OP_READ);
			Executor executor = handler.getAssociatedExecutor();
			assert executor != null;
			executor.execute(bufferFiller);
			return -1;
		} else {
			int read = 0;
			try {
				read = bufferFiller.call();
			} catch (Exception e) {
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			// A successful read reports the total bytes buffered so far, not just this chunk,
			// because readBuffer compares the result with the full body length.
			return read < 0 ? read : buffer.position();
		}
	}

	/**
	 * Performs one scatter read into the buffer. It is called inline for plain handlers and runs
	 * on the executor for secure ones.
	 */
	private class BufferFiller implements Callable<Integer>, Runnable {
		@Override
		public Integer call() throws Exception {
			ByteBufferArray byteBufferArray = buffer.toByteBufferArray();
			ByteBuffer bbs[] = byteBufferArray.getBuffers();
			int read = 0;
			try {
				// A failed read closes the handler and returns 0 instead of propagating the
				// exception.
				read = handler.readFromChannel(bbs);
			} catch (IOException e) {
				
				handler.close(e);
				return read;
			} finally {
				// The ByteBuffer views are restored even when the channel read throws.
				byteBufferArray.restore();
			}


			if (read > 0) {
				buffer.position(position() + read);
			}

			// End of stream with nothing buffered closes the handler with an EOFException. End of
			// stream after partial data returns the negative count, which makes readBuffer return
			// false.
			if (read < 0 && buffer.position() == 0) { 
				handler.close(new EOFException());
				return read;
			}

			handler.setLastReadTime();
			handler.updateLastNotifiedTime();

			// Off the selector thread, that is on the executor path, OP_READ is turned back on. If
			// the whole body is now buffered, the selector is woken so it processes it.
			if (!handler.isRunningOnSelectorThread()) {
				handler.addEventOp(SelectionKey.OP_READ);
				if (position() >= getCurrentAppLength()) {			
					handler.notifySelectorAboutPendingRead();
				}
			}
			return read;
		}

		@Override
		public void run() {
			try {
				call();
			} catch (Exception e) {
				
				handler.close(e);
			}
		}
	}

	@Override
	public void close() {
		// Errors while freeing are ignored so that close always completes.
		try {
			buffer.free();
		} catch (Exception ignore) {
		}
	}

	@Override
	public void resetBufferInternal(int appLength) {
		int minSize = JeusNetProperties.TCP_BUFFER_SIZE;
		// Each allocation is at least TCP_BUFFER_SIZE. A 100-byte body with a larger minimum gets
		// the minimum size.
		if (buffer == null) {
			buffer = Buffer.allocateDirect(appLength < minSize ? minSize : appLength);
		} else if (buffer.remaining() == 0) {		
			buffer.free();
			buffer = Buffer.allocateDirect(appLength < minSize ? minSize : appLength);
		} else {
			// Bytes already read beyond the previous message are kept. For example, appLength 1000
			// with 300 remaining gives a shortfall of 700. Only a positive shortfall is passed to
			// Buffer.reallocate.
			int remain = appLength - buffer.remaining(); 
			
			
			
			buffer.compact();
			if (remain > 0) {
				buffer = Buffer.reallocate(buffer, remain);			
			}
		}
	}

	@Override
	public int position() {
		return buffer.position();
	}
}
