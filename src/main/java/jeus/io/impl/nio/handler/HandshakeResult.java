package jeus.io.impl.nio.handler;

/**
 * A negative result means the handshake is not finished; sync, if any, is what a reader can wait
 * on until it is.
 */
public class HandshakeResult {
    public static final HandshakeResult HANDSHAKE_COMPLETED_RESULT = new HandshakeResult(0);

    private final int result;
    private final ReadSync sync;

    public HandshakeResult(int result) {
        this(result, null);
    }

    public HandshakeResult(int result, ReadSync sync) {
        this.result = result;
        this.sync = sync;
    }

    public int getResult() {
        return result;
    }

    public ReadSync getSync() {
        return sync;
    }
}
