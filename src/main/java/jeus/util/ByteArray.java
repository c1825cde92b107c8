package jeus.util;

import java.nio.ByteBuffer;

/**
 * A range of a byte array. Equality and hash code are over the bytes in the range.
 */
public class ByteArray {
    private final byte[] array;
    private final int offset;
    private final int length;

    public ByteArray(byte[] array) {
        this(array, 0, array.length);
    }

    public ByteArray(byte[] array, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > array.length)
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + array.length);
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Copies the remaining bytes of the buffer; the buffer's position is left as it is.
     */
    public ByteArray(ByteBuffer buffer) {
        this.array = new byte[buffer.remaining()];
        buffer.duplicate().get(array);
        this.offset = 0;
        this.length = array.length;
    }

    public int getLength() {
        return length;
    }

    /**
     * A buffer over the same bytes, positioned at the start of the range.
     */
    public ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(array, offset, length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ByteArray))
            return false;
        ByteArray other = (ByteArray) o;
        if (length != other.length)
            return false;
        for (int i = 0; i < length; i++) {
            if (array[offset + i] != other.array[other.offset + i])
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = offset; i < offset + length; i++)
            h = 31 * h + array[i];
        return h;
    }
}
