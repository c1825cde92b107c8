/*
 * Reads one message body from a socket's input stream into a byte array, then replays it as a
 * stream for decoding raw bytes, ints and serialized objects. Calls follow a fixed order.
 * resetBufferInternal sizes the array, and read is repeated until its returned count reaches that
 * size. setReadBufferState then switches to the decoding phase, and only after that do the
 * readXFromBuffer methods have a stream to read from.
 */
package jeus.io.impl.blocking.protocol.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamHandler;
import jeus.io.protocol.message.ContentBuffer;
import jeus.util.ObjectInputStreamWithLoader;

public class BlockingContentBuffer extends ContentBuffer {
    private byte[] buf;
    private int position;

    private InputStream is;

    protected ByteArrayInputStream arrayStream;

    private final ClassLoader classloader;
    private final StreamHandler endpoint;

    public BlockingContentBuffer(StreamHandler endpoint, ClassLoader classloader) throws IOException {
        this.endpoint = endpoint;
        this.classloader = classloader;
       	this.is = endpoint.getSocket().getInputStream();
    }

    public int read() throws IOException {
        // Asks only for the space still free, so repeated calls fill the array front to back; with
        // a 100-byte array, a first call that gets 60 bytes returns 60 and the next asks for at
        // most 40.
        final int size = is.read(buf, position, buf.length - position);
        // If the stream ends before the array is full, the caller sees EOFException.
        if (size < 0)
            throw new EOFException();

        position += size;
        // Every successful read refreshes the endpoint's last read time.
        endpoint.setLastReadTime();
        return position;
    }

    public byte[] readByteArrayFromBuffer(int length) {
        return readByteArrayFromBuffer(0, length);
    }

    public Buffer readToBuffer(int length, boolean isDirect) {
        final Buffer buffer;
        if (isDirect)
            buffer = Buffer.allocateDirect(length);
        else
            buffer = Buffer.allocate(length);
        buffer.put(readByteArrayFromBuffer(length));
        // flip leaves position 0 and limit at the copied length, so the caller can read what was
        // put.
        buffer.flip();
        return buffer;
    }

    protected Object readObjectFromBuffer(int length) throws IOException, ClassNotFoundException {
        return new ObjectInputStreamWithLoader(arrayStream, classloader).readObject();
    }

    public int readIntFromBuffer() throws IOException {
        // DataInputStream takes the next four bytes of the replayed message as a big-endian int.
        return new DataInputStream(arrayStream).readInt();
    }

    public void setReadBufferState() {
		arrayStream = new ByteArrayInputStream(buf);
	    // From here the bytes live only in arrayStream; read needs a fresh array from
	    // resetBufferInternal before it can be used again.
	    buf = null;
    }

    protected int position() {
        return position;
    }

    public void close() {
    }

    private byte[] readByteArrayFromBuffer(int offset, int length) {
        byte[] bytes = new byte[length];

        // ByteArrayInputStream.read copies fewer bytes when fewer remain, which leaves the tail of
        // the returned array as zeros.
        arrayStream.read(bytes, offset, length);
        return bytes;
    }

    @Override
    public void resetBufferInternal(int length) {
        buf = new byte[length];
        position = 0;
    }
}
