package jeus.net;

import java.io.IOException;

/**
 * Waits for one reply. The SocketStream that received the reply hands it over with setReply; the
 * waiting thread gets it from waitReply, or an IOException when the timeout passes first.
 */
public class MsgSync {
    private final long timeout;
    private boolean replied;
    private Object reply;

    /**
     * @param timeout milliseconds waitReply waits at most
     */
    public MsgSync(long timeout) {
        this.timeout = timeout;
    }

    public synchronized void setReply(Object reply) {
        this.reply = reply;
        replied = true;
        notifyAll();
    }

    public synchronized Object waitReply() throws IOException {
        long deadline = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (!replied && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting for a reply", e);
            }
            left = deadline - System.currentTimeMillis();
        }
        if (!replied) {
            throw new IOException("no reply within " + timeout + "ms");
        }
        return reply;
    }
}
