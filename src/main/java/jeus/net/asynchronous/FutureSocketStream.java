package jeus.net.asynchronous;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jeus.net.SocketStream;

/**
 * A connect still under way: running it makes the SocketStream, get() waits for it.
 */
public class FutureSocketStream extends FutureTask<SocketStream> {
    public FutureSocketStream(Callable<SocketStream> connector) {
        super(connector);
    }
}
