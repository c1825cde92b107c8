package jeus.io.buffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A growable wrapper over one ByteBuffer. reallocate grows it in place, so every holder of the
 * wrapper sees the larger buffer.
 */
public final class Buffer {
	private static final ByteBuffer FREED = ByteBuffer.allocate(0);

	private ByteBuffer buffer;

	private Buffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public static Buffer allocate(int capacity) {
		return new Buffer(ByteBuffer.allocate(capacity));
	}

	public static Buffer allocateDirect(int capacity) {
		return new Buffer(ByteBuffer.allocateDirect(capacity));
	}

	/**
	 * Grows the buffer by extra bytes, keeping its content, position and (unless it was at the
	 * capacity) its limit. Returns the same wrapper.
	 */
	public static Buffer reallocate(Buffer buffer, int extra) {
		ByteBuffer old = buffer.buffer;
		int capacity = old.capacity() + extra;
		ByteBuffer grown = old.isDirect() ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
		ByteBuffer content = old.duplicate();
		content.clear();
		grown.put(content);
		grown.limit(old.limit() == old.capacity() ? capacity : old.limit());
		grown.position(old.position());
		buffer.buffer = grown;
		return buffer;
	}

	ByteBuffer byteBuffer() {
		return buffer;
	}

	public int capacity() {
		return buffer.capacity();
	}

	public void flip() {
		buffer.flip();
	}

	public void compact() {
		buffer.compact();
	}

	public int remaining() {
		return buffer.remaining();
	}

	public boolean hasRemaining() {
		return buffer.hasRemaining();
	}

	public int position() {
		return buffer.position();
	}

	public void position(int newPosition) {
		buffer.position(newPosition);
	}

	public int limit() {
		return buffer.limit();
	}

	public int getInt() {
		return buffer.getInt();
	}

	public void get(byte[] dst) {
		buffer.get(dst);
	}

	/**
	 * Moves as many bytes as dst has room for, or all that remain if fewer.
	 */
	public void get(ByteBuffer dst) {
		int length = Math.min(buffer.remaining(), dst.remaining());
		ByteBuffer part = buffer.duplicate();
		part.limit(part.position() + length);
		dst.put(part);
		buffer.position(buffer.position() + length);
	}

	public void put(byte[] src) {
		buffer.put(src);
	}

	public void put(byte[] src, int offset, int length) {
		buffer.put(src, offset, length);
	}

	/**
	 * Copies length bytes of src from the absolute index offset; src's position stays.
	 */
	public void put(Buffer src, int offset, int length) {
		ByteBuffer part = src.buffer.duplicate();
		part.limit(offset + length).position(offset);
		buffer.put(part);
	}

	public void putInt(int value) {
		buffer.putInt(value);
	}

	/**
	 * The backing array; a direct buffer has none, so it gets a copy of its whole content.
	 */
	public byte[] array() {
		if (buffer.hasArray()) {
			return buffer.array();
		}
		byte[] copy = new byte[buffer.capacity()];
		ByteBuffer content = buffer.duplicate();
		content.clear();
		content.get(copy);
		return copy;
	}

	public int arrayOffset() {
		return buffer.hasArray() ? buffer.arrayOffset() : 0;
	}

	/**
	 * A new Buffer sharing the bytes from start up to end.
	 */
	public Buffer slice(int start, int end) {
		ByteBuffer part = buffer.duplicate();
		part.limit(end).position(start);
		return new Buffer(part.slice());
	}

	public int readFrom(SocketChannel channel) throws IOException {
		return channel.read(buffer);
	}

	public ByteBufferArray toByteBufferArray() {
		return new ByteBufferArray(new ByteBuffer[] {buffer});
	}

	/**
	 * Drops the content; the wrapper holds an empty buffer afterwards.
	 */
	public void free() {
		buffer = FREED;
	}

	@Override
	public String toString() {
		return "Buffer[" + buffer + "]";
	}
}
