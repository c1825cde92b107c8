package jeus.util.io;

import java.io.Closeable;

public class IOUtil {
    private IOUtil() {
    }

    /**
     * Closes c (a stream, socket or channel), ignoring null and any failure.
     */
    public static void closeSilently(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception ignore) {
            // nothing to do
        }
    }
}
