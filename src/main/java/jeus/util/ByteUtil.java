package jeus.util;

public class ByteUtil {
    private ByteUtil() {
    }

    /**
     * The four bytes of value, most significant first.
     */
    public static byte[] convertToByte(int value) {
        byte[] b = new byte[4];
        putInt(b, 0, value);
        return b;
    }

    /**
     * Writes value at b[off..off+3], most significant byte first.
     */
    public static void putInt(byte[] b, int off, int value) {
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }
}
