/*
 * Turns a message, with an optional header, into the pieces a handler writes, one overload per
 * message type, and wraps streams for object serialization.
 */
package jeus.io.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;

/**
 * Encodes a message into the pieces to write: byte[], ByteArray or ByteBuffer elements.
 */
public interface StreamContentWriter {
	Object[] getBufferToBeWrite(Object writtenObject, byte[] header) throws IOException;

	Object[] getBufferToBeWrite(ByteBuffer buffer, byte[] header) throws IOException;

	Object[] getBufferToBeWrite(Buffer buffer, byte[] header) throws IOException;

	/**
	 * NIOStreamHandler sends a whole byte[] message here with offset 0 and the array's length.
	 */
	Object[] getBufferToBeWrite(byte[] message, int offset, int length, byte[] header);

	ObjectOutput makeObjectOutput(OutputStream out) throws IOException;

	ObjectInput makeObjectInput(InputStream is) throws IOException;
}
