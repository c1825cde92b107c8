package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;

import jeus.io.CloseReason;
import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.StreamHandlerListener;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.util.ByteArray;

/**
 * A connection driven by an NIOSelector. Incoming bytes are parsed by the creator's reader and
 * each message goes to the listener; outgoing messages are encoded by the creator's writer, and
 * what the channel cannot take at once waits in the handler's list until OP_WRITE.
 */
public class NIOStreamHandler extends StreamHandler {
    /**
     * The selector type of NIOSelector, which the creator's factories are asked for.
     */
    public static final int SELECTOR_TYPE = 1;

    private final JeusSocketChannel channel;
    private final StreamContentReader reader;
    private final StreamContentWriter writer;
    private final TimeoutAction timeoutAction;
    private final StreamHandlerListener listener;
    private CustomEventListener customEventListener;

    /**
     * Each entry holds the writer's pieces and the ByteBuffers over them.
     */
    private final Deque<Object[]> waitingList = new ConcurrentLinkedDeque<Object[]>();
    private final Object writeLock = new Object();
    private int interestEvents = SelectionKey.OP_READ;
    private volatile boolean closed;
    private volatile Exception closeCause;

    public NIOStreamHandler(JeusSocketChannel channel, StreamContentHandlerCreator creator, StreamHandlerListener listener) throws IOException {
        super(null);
        this.channel = channel;
        this.listener = listener;
        reader = creator.createContentReader(this, SELECTOR_TYPE);
        writer = creator.createContentWriter(this, SELECTOR_TYPE);
        timeoutAction = creator.createTimeoutAction();
    }

    @Override
    public Socket getSocket() {
        return channel.getSocketChannel().socket();
    }

    public JeusSocketChannel getChannel() {
        return channel;
    }

    @Override
    public StreamHandlerListener getListener() {
        return listener;
    }

    @Override
    public TimeoutAction getTimeoutAction() {
        return timeoutAction;
    }

    public void setCustomEventListener(CustomEventListener customEventListener) {
        this.customEventListener = customEventListener;
    }

    public void callCustomEventListener(int customData) {
        if (customEventListener != null) {
            customEventListener.eventOccurred(customData);
        }
    }

    public SelectionKey keyFor(java.nio.channels.Selector selector) {
        return channel.getSocketChannel().keyFor(selector);
    }

    /**
     * A reader with its own buffer reads the channel itself, so no staging buffer is kept.
     */
    public void initializeReadBuffer() {
        if (!reader.hasOwnBuffer()) {
            channel.initializeReadBuffer();
        }
    }

    /**
     * Staged bytes, and a handshake still to be driven, both need a read round.
     */
    public boolean hasPendingRead() {
        return channel.hasIntermediateReadData() || !channel.isHandShakeCompleted();
    }

    public boolean isRunningOnSelectorThread() {
        Selector selector = getSelector();
        return selector != null && selector.isRunningOnSelectorThread();
    }

    public void notifySelectorAboutPendingRead() {
        Selector selector = getSelector();
        if (selector != null) {
            selector.notifySelectorAboutPendingRead(this);
        }
    }

    public boolean restrictSequentialProcess() {
        // Messages are delivered on the thread that reads them, one after another, so reading is
        // never held back for a message still being processed.
        return false;
    }

    public void updateLastNotifiedTime() {
        access();
    }

    public boolean isSecure() {
        return channel.isSecure();
    }

    public Executor getAssociatedExecutor() {
        return channel.getAssociatedExecutor();
    }

    public int readFromChannel(ByteBuffer dst) throws IOException {
        return channel.readFromChannel(dst, this);
    }

    public int readFromChannel(ByteBuffer[] dsts) throws IOException {
        return channel.readFromChannel(dsts, this);
    }

    public synchronized int getInterestEvents() {
        return interestEvents;
    }

    /**
     * Writes waiting for a finished handshake keep OP_WRITE in the set, so whichever thread
     * restores the interest set after the handshake also gets them flushed.
     */
    public void setEventOp(int ops) {
        synchronized (this) {
            if (!waitingList.isEmpty() && channel.isHandShakeCompleted()) {
                ops |= SelectionKey.OP_WRITE;
            }
            if (ops == interestEvents) {
                return;
            }
            interestEvents = ops;
        }
        Selector selector = getSelector();
        if (isRegistered() && selector != null) {
            selector.updateHandler(this);
        }
    }

    public void addEventOp(int op) {
        synchronized (this) {
            setEventOp(interestEvents | op);
        }
    }

    public void removeEventOp(int op) {
        synchronized (this) {
            setEventOp(interestEvents & ~op);
        }
    }

    /**
     * Called by the selector with the ready operations. Pending writes are flushed first, then the
     * channel is read.
     */
    public boolean waked(int readyOps) throws IOException {
        if ((readyOps & SelectionKey.OP_WRITE) != 0) {
            flushWaitingList();
        }
        if ((readyOps & SelectionKey.OP_READ) != 0 && !closed) {
            setLastReadTime();
            if (reader.hasOwnBuffer()) {
                onReadEvent();
            } else {
                channel.fillReadBuffer(this);
            }
        }
        return false;
    }

    /**
     * Parses until the reader underflows and hands each message to the listener. A frame larger
     * than the read buffer grows it. Returns whether a message was delivered.
     */
    public boolean onReadEvent() {
        boolean delivered = false;
        try {
            while (!closed) {
                Buffer readBuffer = channel.getReadBuffer();
                ParseResult result = reader.parseMessage(readBuffer);
                if (result.isUnderflow()) {
                    readBuffer = channel.getReadBuffer();
                    if (readBuffer != null && result.getUnderflowSize() > readBuffer.capacity()) {
                        channel.reallocateReadBuffer(result.getUnderflowSize() - readBuffer.capacity());
                    }
                    break;
                }
                delivered = true;
                listener.receiveMessage(result.getMessage(), this);
            }
        } catch (Exception e) {
            close(e);
        }
        return delivered;
    }

    @Override
    public void write(Object message, byte[] header) throws IOException {
        Object[] pieces;
        if (message instanceof byte[]) {
            byte[] bytes = (byte[]) message;
            pieces = writer.getBufferToBeWrite(bytes, 0, bytes.length, header);
        } else if (message instanceof ByteBuffer) {
            pieces = writer.getBufferToBeWrite((ByteBuffer) message, header);
        } else if (message instanceof Buffer) {
            pieces = writer.getBufferToBeWrite((Buffer) message, header);
        } else {
            pieces = writer.getBufferToBeWrite(message, header);
        }
        ByteBuffer[] buffers = new ByteBuffer[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            Object piece = pieces[i];
            if (piece instanceof byte[]) {
                buffers[i] = ByteBuffer.wrap((byte[]) piece);
            } else if (piece instanceof ByteArray) {
                buffers[i] = ((ByteArray) piece).toByteBuffer();
            } else {
                buffers[i] = (ByteBuffer) piece;
            }
        }

        synchronized (writeLock) {
            if (closed) {
                ClosedChannelException e = new ClosedChannelException();
                e.initCause(closeCause);
                throw e;
            }
            // Earlier writes still waiting go first, or the stream order breaks. During a TLS
            // handshake the write waits too, as only the selector's side drives the handshake.
            if (waitingList.isEmpty() && channel.isHandShakeCompleted() && writeFully(pieces, buffers)) {
                return;
            }
            addToWaitingListToBeWritten(pieces, buffers);
        }
    }

    private boolean writeFully(Object[] pieces, ByteBuffer[] buffers) throws IOException {
        while (channel.hasRemainingToWrite(buffers)) {
            if (channel.writeToChannel(buffers, pieces, this) <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Queues buffers not yet written; the same buffers are queued only once.
     */
    public void addToWaitingListToBeWritten(Object[] pieces, ByteBuffer[] buffers) {
        synchronized (writeLock) {
            for (Object[] entry : waitingList) {
                if (entry[1] == buffers) {
                    return;
                }
            }
            waitingList.add(new Object[] {pieces, buffers});
        }
        setEventOp(getInterestEvents());
    }

    private void flushWaitingList() throws IOException {
        synchronized (writeLock) {
            Object[] entry;
            while ((entry = waitingList.peek()) != null) {
                if (!writeFully((Object[]) entry[0], (ByteBuffer[]) entry[1])) {
                    return;
                }
                waitingList.poll();
            }
            if (channel.flushWriteBuffer()) {
                removeEventOp(SelectionKey.OP_WRITE);
            }
        }
    }

    public void clearWaitingListToBeWritten(Exception cause) {
        waitingList.clear();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public Exception getCloseCause() {
        return closeCause;
    }

    /**
     * Closes gracefully: a secure channel sends close_notify.
     */
    public void close() {
        close((Exception) null);
    }

    @Override
    public void close(IOException cause) {
        close((Exception) cause);
    }

    /**
     * Records the cause, closes through the selector when registered, and tells the listener of
     * a close that has a cause.
     */
    public void close(Exception cause) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            closeCause = cause;
        }
        Selector selector = getSelector();
        if (isRegistered() && selector != null) {
            selector.closeHandler(this);
        } else {
            channel.close(CloseReason.locallyClosed(cause));
            clearWaitingListToBeWritten(cause);
        }
        reader.close();
        if (cause != null && listener != null) {
            listener.receiveException(cause instanceof IOException ? (IOException) cause : new IOException(cause), this);
        }
    }

    /**
     * Idle for its timeout: the creator's TimeoutAction runs.
     */
    @Override
    public void callback() {
        if (timeoutAction != null) {
            timeoutAction.runTimeout(this);
        }
    }

    @Override
    public String toString() {
        return "NIOStreamHandler[" + channel + "]";
    }
}
