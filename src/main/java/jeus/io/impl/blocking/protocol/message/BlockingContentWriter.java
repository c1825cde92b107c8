/*
 * Turns outgoing payloads into framed pieces for a blocking socket write. Each getBufferToBeWrite
 * overload starts the frame with a magic marker chosen by payload kind (list, object or raw bytes)
 * and by whether a header is given. The marker is followed by length fields and the optional
 * header. The pieces come back as an array that the caller writes in order. Objects are serialized
 * through makeObjectOutput, and makeObjectInput reads them back with the configured class loader.
 */
package jeus.io.impl.blocking.protocol.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.protocol.message.ContentWriter;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.ObjectInputStreamWithLoader;

public class BlockingContentWriter extends ContentWriter {

    /**
     * Null when built with the no-argument constructor; passed as it is to
     * ObjectInputStreamWithLoader.
     */
    private ClassLoader classloader;

    public BlockingContentWriter() {
    }

    public BlockingContentWriter(ClassLoader classloader) {
        this.classloader = classloader;
    }

    @Override
    public Object[] getBufferToBeWrite(Object writtenObject, byte[] header) throws IOException {
        if (writtenObject instanceof ByteBuffer[]) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            ByteBuffer[] bb = (ByteBuffer[])writtenObject;

            // The frame prefix is the marker and the count of buffers, followed by the header
            // length and header bytes when a header is given.
            if (header == null) {
                dos.write(LIST_MAGIC_BYTE);
                dos.writeInt(bb.length);
            } else {
                dos.write(LIST_AND_HEADER_MAGIC_BYTE);
                dos.writeInt(bb.length);
                dos.writeInt(header.length);
                dos.write(header);
            }
            // One slot holds the prefix, then each buffer adds a length piece and a content piece;
            // three buffers give seven slots.
            Object[] buffer = new Object[bb.length * 2 + 1];
            buffer[0] = baos.toByteArray();
            int count = 1;

            for (ByteBuffer contents : bb) {
                byte[] length = new byte[4];
                // Each length comes from remaining(), so each buffer's position and limit must
                // already bracket the data to send.
                ByteUtil.putInt(length, 0, contents.remaining());
                buffer[count++] = length;
                buffer[count++] = new ByteArray(contents);
            }
            return buffer;

        } else if (writtenObject instanceof ByteArray[]) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Same layout as the ByteBuffer branch, except that the ByteArray pieces are returned
            // as they are and their lengths come from getLength.
            ByteArray[] list = (ByteArray[])writtenObject;

            if (header == null) {
                dos.write(LIST_MAGIC_BYTE);
                dos.writeInt(list.length);
            } else {
                dos.write(LIST_AND_HEADER_MAGIC_BYTE);
                dos.writeInt(list.length);
                dos.writeInt(header.length);
                dos.write(header);
            }
            Object[] buffer = new Object[list.length * 2 + 1];
            buffer[0] = baos.toByteArray();
            int count = 1;

            for (ByteArray contents : list) {
                byte[] length = new byte[4];
                ByteUtil.putInt(length, 0, contents.getLength());
                buffer[count++] = length;
                buffer[count++] = contents;
            }
            return buffer;

        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            if (header == null) {
                dos.write(OBJECT_MAGIC_BYTE);
                // Placeholder for the length, which is filled in once the serialized size is
                // known.
                dos.writeInt(0);
            } else {
                dos.write(OBJECT_HEADER_MAGIC_BYTE);
                dos.writeInt(0);
                // A non-null but empty header is rejected here, while the raw byte overloads
                // accept it.
                if (header.length == 0)
                    throw new RuntimeException();
                dos.writeInt(header.length);
                dos.write(header);
            }

            ObjectOutput oos = makeObjectOutput(baos);
            oos.writeObject(writtenObject);
            oos.flush();

            byte[] result = baos.toByteArray();
            // Overwrites the four bytes at offset 4 with the total size minus eight, so the count
            // covers every byte after the first eight.
            ByteUtil.putInt(result, 4, result.length - 8);
            return new byte[][] { result };
        }
    }

    @Override
    public ObjectOutput makeObjectOutput(OutputStream out) throws IOException {
        return new ObjectOutputStream(out);
    }

    @Override
    public ObjectInput makeObjectInput(InputStream is) throws IOException {
        return new ObjectInputStreamWithLoader(is, classloader);
    }

    @Override
    public Object[] getBufferToBeWrite(ByteBuffer buffer, byte[] header) throws IOException {
        // The payload must already sit after free room at the front; flip sets the limit to the
        // written end and returns to index 0, so the puts below overwrite that room with the
        // marker, length and any header fields.
        buffer.flip();
        if(header == null) {
            buffer.put(BYTE_MAGIC_BYTE);
            // The length counts everything after the first eight bytes; a limit of 108 gives 100.
            buffer.putInt(buffer.limit() - 8);
        } else {
            buffer.put(BYTE_HEADER_MAGIC_BYTE);
            buffer.putInt(buffer.limit() - 8);

            // A zero-length header keeps the header marker but writes no header fields.
            if (header.length > 0) {
                buffer.putInt(header.length);
                buffer.put(header);
            }
        }
        buffer.position(0);
        // Wraps the backing array from the start up to the limit, so the buffer must be
        // array-backed; array() throws for a direct or read-only ByteBuffer.
        ByteArray writeBuffer = new ByteArray(buffer.array(), buffer.arrayOffset(), buffer.remaining());

        return new ByteArray[] { writeBuffer };
    }

    @Override
    public Object[] getBufferToBeWrite(Buffer buffer, byte[] header) throws IOException {
        // Same framing as the ByteBuffer overload, applied to the library's own Buffer type.
        buffer.flip();
        if(header == null) {
            buffer.put(BYTE_MAGIC_BYTE);
            buffer.putInt(buffer.limit() - 8);
        } else {
            buffer.put(BYTE_HEADER_MAGIC_BYTE);
            buffer.putInt(buffer.limit() - 8);

            if (header.length > 0) {
                buffer.putInt(header.length);
                buffer.put(header);
            }
        }
        buffer.position(0);
        ByteArray writeBuffer = new ByteArray(buffer.array(), buffer.arrayOffset(), buffer.remaining());

        return new ByteArray[] { writeBuffer };
    }

    @Override
    public Object[] getBufferToBeWrite(byte[] message, int offset, int length,byte[] header) {
        // Copies the slice into an array of its own unless the whole array is being sent.
        if (offset != 0 || message.length != length) {
            byte[] msg = new byte[length];
            System.arraycopy(message, offset, msg, 0, length);
            message = msg;
        }

        if (header == null) {
            // Without a header the frame is marker, message length, message.
            return new byte[][] {BYTE_MAGIC_BYTE, ByteUtil.convertToByte(length), message};
        } else if (header.length == 0) {
            return new byte[][] {BYTE_HEADER_MAGIC_BYTE, ByteUtil.convertToByte(length), message};
        } else {
            // The length covers the four-byte header length field, the header and the message: a
            // 100-byte message with a 10-byte header gives 114.
            return new byte[][] {BYTE_HEADER_MAGIC_BYTE, ByteUtil.convertToByte(length + header.length + 4), ByteUtil.convertToByte(header.length), header, message};
        }
    }
}
