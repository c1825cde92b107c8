/*
 * Tracks the expected body length of one message and drives reading it. Callers call resetBuffer
 * with the length, then call readBuffer until it returns true, then call one of the read methods,
 * which consume exactly that length. Subclasses supply the storage, the channel read and the
 * position.
 */
package jeus.io.protocol.message;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentBuffer;
import jeus.util.properties.JeusNetProperties;

public abstract class ContentBuffer implements StreamContentBuffer {
	private int appLength;

	@Override
	public void resetBuffer(int appLength) throws IOException {
		// Oversized lengths are rejected before any buffer is allocated.
		if (appLength > JeusNetProperties.MESSAGE_MAX_SIZE) {
			throw new IOException("This message's length(" + appLength + " bytes) is too long. Allowed maximum message length is " +
					JeusNetProperties.MESSAGE_MAX_SIZE + " bytes. Check the message or increase max size.");
		}

		// The internal reset runs first, so if it throws, the previous appLength is kept.
		resetBufferInternal(appLength);
		this.appLength = appLength;
	}

	protected abstract void resetBufferInternal(int appLength);

	@Override
	public boolean readBuffer() throws IOException {
		int position;
		boolean readComplete;

		// Bytes left over from an earlier read may already cover the whole body, so no channel
		// read is needed.
		if (position() >= appLength) {
			readComplete = true;
		} else {
			position = read();
			if (position < 0) {	// no more available
				return false;
			}
			// read returns the total buffered position. With appLength 100 and position 60, the
			// body is still incomplete.
			readComplete = position >= appLength;
		}

		if (readComplete) {
			// Reading is switched on only once, and only when the whole body is present.
			setReadBufferState();
		}
		
		return readComplete;
	}

	protected abstract void setReadBufferState();

	protected abstract int read() throws IOException;

	@Override
	public Object readObjectFromBuffer() throws IOException, ClassNotFoundException {
		return readObjectFromBuffer(appLength);
	}

	protected abstract Object readObjectFromBuffer(int appLength) throws IOException, ClassNotFoundException;

	@Override
	public byte[] readByteArrayFromBuffer() {
		return readByteArrayFromBuffer(appLength);
	}

	@Override
	public Buffer readToBuffer() {
		return readToBuffer(appLength, true);
	}

	protected abstract int position();

	@Override
	public void decreaseAppLength(int headerLength) {
		appLength -= headerLength;
	}


	protected int getCurrentAppLength() {
		return appLength;
	}
}
