/*
 * Holds one connection's socket stream, either ready from the start or still pending as a
 * FutureSocketStream. Callers can read it without waiting or block for the pending result, and
 * doneFuture turns a finished future into the ready stream.
 */
package jeus.net.connection;

import java.util.concurrent.ExecutionException;

import jeus.net.SocketStream;
import jeus.net.asynchronous.FutureSocketStream;

public class Connection {
    private SocketStream socketStream;
    private FutureSocketStream futureSocketStream;

    public Connection(SocketStream socketStream) {
        this.socketStream = socketStream;
    }

    public Connection(FutureSocketStream futureSocketStream) {
        this.futureSocketStream = futureSocketStream;
    }

    /**
     * Returns the ready stream at once. Otherwise, only when sync is true, it blocks on the future
     * while holding this object's lock, and yields null on interruption or a failed connect.
     */
    public synchronized SocketStream getSocketStream(boolean sync) {
        if (socketStream != null) {
            return socketStream;
        }

        if (sync) {
            try {
                return futureSocketStream.get();
            } catch (InterruptedException ignore) {
                return null;
            } catch (ExecutionException ignore) {
                return null;
            }
        }

        return null;
    }

    public synchronized FutureSocketStream getFutureSocketStream() {
        return futureSocketStream;
    }

    public synchronized void doneFuture() {
        if (futureSocketStream != null) {
            try {
                socketStream = futureSocketStream.get();
            } catch (InterruptedException ignore) {
            } catch (ExecutionException ignore) {
            }
            // Cleared even when get failed, so this Connection can end up holding neither a stream
            // nor a future.
            futureSocketStream = null;
        }
    }
}
