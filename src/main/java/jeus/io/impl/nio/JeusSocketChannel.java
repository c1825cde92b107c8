/*
 * Wraps a socket's NIO channel for plain, unencrypted transfer, with an optional direct
 * intermediate read buffer between the channel and callers' buffers. fillReadBuffer reads from the
 * channel into that buffer and then calls the NIOStreamHandler's onReadEvent, from which bytes can
 * be drained with copyBufferFromReadIntermediateToUser. Between calls the buffer stays in write
 * mode, so its position is the count of bytes held. The handshake, security, ALPN and flush
 * methods return the fixed answers of a channel without TLS. A volatile flag makes close return at
 * once on a repeated call.
 */
package jeus.io.impl.nio;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import jeus.io.CloseReason;
import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferUtils;
import jeus.io.impl.nio.handler.HandshakeResult;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.util.properties.JeusNetProperties;

public class JeusSocketChannel {

	protected final Socket socket;
	protected final SocketChannel channel;

	protected final String socketInfo;

	protected Buffer readBuffer;
	protected volatile boolean closed;
	protected int bufferSize;

	public JeusSocketChannel(final Socket socket) throws IOException {
		this.socket = socket;
		this.channel = socket.getChannel();
		// The text is captured once, so toString still shows the endpoints after the socket is
		// closed.
		this.socketInfo = saveSocketInfo(); // It should be invoked after getting 'socket' of this raw socket.
		this.bufferSize = JeusNetProperties.TCP_BUFFER_SIZE;
	}

	public SocketChannel getSocketChannel() {
		return channel;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * If the socket's toString throws, fixed text is stored instead, so construction does not fail
	 * on that.
	 */
	private String saveSocketInfo() {
		String socketString;
		try {
			socketString = socket.toString();
		} catch (Throwable ignore) {
			socketString = "No socket information (maybe already closed)";
		}

		return socketString;
	}

	/**
	 * Until this is called the read buffer is null, and remaining, fillReadBuffer,
	 * hasIntermediateReadData and copyBufferFromReadIntermediateToUser all treat that as no
	 * buffered data.
	 */
	public void initializeReadBuffer() {
		if (readBuffer == null) {
			readBuffer = Buffer.allocateDirect(bufferSize);
		}
	}

	public Buffer getReadBuffer() {
		return readBuffer;
	}

	public int remaining() {
		return readBuffer != null ? readBuffer.remaining() : 0;
	}

	/**
	 * With nothing left between position and limit, the buffer is swapped for a fresh direct
	 * buffer of bufferSize and the old one is freed; otherwise compact moves the unread bytes to
	 * the front.
	 */
	public void compactReadBuffer() {
		if(readBuffer != null) {
			if(!readBuffer.hasRemaining()) {
				Buffer temp = readBuffer;
				readBuffer = Buffer.allocateDirect(bufferSize);
				temp.free();
			}
			else {
				readBuffer.compact();
			}
		}
	}

	public void fillReadBuffer(NIOStreamHandler nioStreamHandler) throws IOException {
		try {
			if(readBuffer != null) {
				long read = readBuffer.readFrom(channel);
				// A negative count is end of stream: the handler is closed with an EOFException
				// and onReadEvent is skipped.
				if (read < 0) {
					nioStreamHandler.close(new EOFException());
					return;
				}
			}

			// The handler is notified when there is no intermediate buffer or at least one byte is
			// held, so a zero-byte read into an empty buffer raises no event.
			if(readBuffer == null || readBuffer.position() > 0) {
				nioStreamHandler.onReadEvent();
			}
		}
		catch(Exception e) {
			// Any failure, including one thrown from onReadEvent, closes the handler rather than
			// reaching the caller.
			nioStreamHandler.close(e);
		}
	}

	public void reallocateReadBuffer(int size) throws IOException {
		if(readBuffer != null) {
			readBuffer = Buffer.reallocate(readBuffer, size);
		}
	}

	public boolean flushWriteBuffer() throws IOException {
		return true;
	}

	/**
	 * srcs must be a ByteBuffer[] or a Buffer[]; any other array type fails the cast. Null entries
	 * are skipped.
	 */
	public boolean hasRemainingToWrite(Object[] srcs) {
		if (srcs == null || srcs.length == 0)
			return false;

		if (srcs instanceof ByteBuffer[]) {
			for (ByteBuffer buf : (ByteBuffer[])srcs) {
				if (buf != null && buf.hasRemaining())
					return true;
			}
		} else {
			for (Buffer buf : (Buffer[])srcs) {
				if (buf != null && buf.hasRemaining())
					return true;
			}
		}
		return false;
	}

	/**
	 * A plain channel needs no handshake, so this always reports completion.
	 */
	public HandshakeResult doHandshake(final ByteBuffer[] byteBuffers, final Object[] wrappedBuffers, final int eventForImplicitHandshake, final NIOStreamHandler nioStreamHandler) throws IOException {
		return HandshakeResult.HANDSHAKE_COMPLETED_RESULT;
	}

	public boolean isHandShakeCompleted() {
		return true;
	}

	public boolean isSecure() {
		return false;
	}

	public Executor getAssociatedExecutor() {
		return null;
	}

	public boolean isAlpnApplied() {
		return false;
	}

	public int readFromChannel(final ByteBuffer dst, final NIOStreamHandler nioStreamHandler) throws IOException {
		return readFromChannel(new ByteBuffer[] {dst}, nioStreamHandler);
	}

	public int readFromChannel(final ByteBuffer[] dsts, final NIOStreamHandler nioStreamHandler) throws IOException {
		// The long count from the channel is narrowed to int.
		return (int) channel.read(dsts);
	}

	/**
	 * Example: 10 bytes held, caller buffers with 4 and 8 free: the first takes 4 in the else
	 * branch, the second has 8 >= 6, takes the last 6, and 10 is returned.
	 */
	public int copyBufferFromReadIntermediateToUser(final ByteBuffer[] byteBuffers) {
		if (readBuffer == null) return 0;

		readBuffer.flip();
		try {
			int copied = 0;

			if (readBuffer.hasRemaining() && BufferUtils.hasRemaining(byteBuffers)) {
				for (ByteBuffer buffer : byteBuffers) {
					final int intermediateBufferRemaining = readBuffer.remaining();
					final int bufferRemaining = buffer.remaining();

					if (bufferRemaining >= intermediateBufferRemaining) { // Data to be read is all contained in this buffer entry
						final int originalLimit = buffer.limit();
						// Narrowing the limit makes get move exactly the held bytes; the original
						// limit is restored right after.
						buffer.limit(buffer.position() + intermediateBufferRemaining);
						readBuffer.get(buffer);
						copied += intermediateBufferRemaining;
						buffer.limit(originalLimit);
						return copied;
					} else { // Data to be read is over the limit of buffer entry,
						// so move to next buffer entry
						readBuffer.get(buffer);
						copied += bufferRemaining;
					}
				}
			}

			return copied;
		}
		finally {
			// flip() -> compact() calling pair essentially equals to clear(),
			// except that the data not yet read is kept, not discarded.
			readBuffer.compact();
		}
	}

	public int writeToChannel(final ByteBuffer src, final Object[] wrappedBuffers, final NIOStreamHandler nioStreamHandler) throws IOException {
		return channel.write(src);
	}

	public long writeToChannel(final ByteBuffer[] srcs, final Object[] wrappedBuffers, final NIOStreamHandler nioStreamHandler) throws IOException {
		return channel.write(srcs);
	}

	/**
	 * Position above zero in write mode means bytes were read but not yet handed to a caller.
	 */
	public boolean hasIntermediateReadData() {
		return readBuffer != null && readBuffer.position() > 0;
	}

	public void configureBlocking(final boolean blocking) throws IOException {
		this.channel.configureBlocking(blocking);
	}

	/**
	 * Errors from closing the channel or freeing the buffer are swallowed so that one failure does
	 * not skip the other.
	 */
	public void close(final CloseReason reason) {
		if (closed) return;

		closed = true;
		try {
			channel.close();
		} catch (Throwable ignored) {
		}

		try {
			if (readBuffer != null)
				readBuffer.free();
		} catch (Throwable ignored) {
		}
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + socketInfo + "]@" + hashCode();
	}

}
