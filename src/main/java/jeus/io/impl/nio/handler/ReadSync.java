package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets a reader wait until a handshake run by delegated tasks finishes or fails.
 */
public class ReadSync {
    private final int timeout;
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile IOException cause;

    /**
     * @param timeout milliseconds to wait at most, 0 for no limit
     */
    public ReadSync(int timeout) {
        this.timeout = timeout;
    }

    public void done() {
        latch.countDown();
    }

    /**
     * Releases the waiters; a non-null cause is thrown to them.
     */
    public void cancel(IOException cause) {
        this.cause = cause;
        latch.countDown();
    }

    public void waitDone() throws IOException {
        try {
            if (timeout > 0) {
                if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                    throw new SocketTimeoutException();
                }
            } else {
                latch.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (cause != null) {
            throw cause;
        }
    }
}
