/*
 * Factory that builds the reader, buffer and writer for the message protocol on NIO handlers. The
 * class loader, given or defaulted to this class's own loader, goes into buffers and writers for
 * deserialization. The reader is built through ContentReader's one-argument constructor, which
 * passes a null loader.
 */
package jeus.io.protocol.message;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentBuffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.protocol.message.NIOContentBuffer;
import jeus.io.impl.nio.protocol.message.NIOContentWriter;

public class ContentHandlerCreator implements StreamContentHandlerCreator {
	protected ClassLoader classloader = ContentHandlerCreator.class.getClassLoader();

	public ContentHandlerCreator() {
	}

	public ContentHandlerCreator(ClassLoader classloader) {
		this.classloader = classloader;
	}

	public StreamContentReader createContentReader(StreamHandler endpoint, int selectorType) throws IOException {
		return new ContentReader((NIOStreamHandler) endpoint);
	}

	public StreamContentBuffer createContentBuffer(int selectorType, StreamHandler endpoint) throws IOException {
		switch (selectorType) {
			// Only the NIO selector type yields a buffer. Any other value throws a
			// RuntimeException.
			case NIOStreamHandler.SELECTOR_TYPE:
				return new NIOContentBuffer(endpoint, classloader);
			default:
				throw new RuntimeException("illegal selector type");
		}
	}

	/**
	 * This method is final, so subclasses change the writer through createContentWriterInternal.
	 */
	public final StreamContentWriter createContentWriter(StreamHandler endpoint, int selectorType) {
		return createContentWriterInternal(selectorType, endpoint);
	}

	@Override
	public TimeoutAction createTimeoutAction() {
		// No timeout action is provided, so the result is null.
		return null;
	}

	protected StreamContentWriter createContentWriterInternal(int selectorType, StreamHandler endpoint) {
		switch (selectorType) {
			case NIOStreamHandler.SELECTOR_TYPE:
			// The writer also accepts selector type 4 alongside the NIO type.
			case 4:
				return new NIOContentWriter(classloader);
			default:
				throw new RuntimeException("illegal selector type");
		}
	}


	@Override
	public ByteBuffer createByteBuffer(int length) {
        // leave 8 bytes in front for the header
        ByteBuffer byteBuffer = ByteBuffer.allocate(length + 8);
        // Starting at position 8 makes the caller write the payload after the reserved header
        // space. A length of 100 gives capacity 108 with position 8.
        byteBuffer.position(8);
        return byteBuffer;
    }

	@Override
	public Buffer createBuffer(int length) {
        // Same 8-byte reservation as createByteBuffer, but in a direct Buffer.
        final Buffer buffer = Buffer.allocateDirect(length + 8);
        buffer.position(8);
        return buffer;
    }
}
