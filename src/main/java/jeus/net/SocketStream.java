package jeus.net;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.StreamHandlerListener;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * A connection from an Endpoint to the peer named by a SocketID, on an NIOStreamHandler that has
 * this stream as its listener. Pings (code 5) are answered with a pong (code 6); a pong goes to the
 * handler's TimeoutActionForPing and to the oldest MsgSync waiting for one. Other messages go to
 * the application listener. Register the handler with a selector to start reading:
 * selector.registerHandler(stream.getStreamHandler()).
 */
public class SocketStream implements StreamHandlerListener {
    public static final int PING = 5;
    public static final int PONG = 6;

    private final Endpoint endpoint;
    private final SocketID socketID;
    private final StreamHandlerListener appListener;
    private final NIOStreamHandler streamHandler;
    private final Queue<MsgSync> pongSyncs = new ConcurrentLinkedQueue<MsgSync>();
    private final AtomicBoolean destroyed = new AtomicBoolean();

    /**
     * @param endpoint    the local side; the stream joins it
     * @param socketID    the peer's SocketID
     * @param channel     the connected channel
     * @param creator     makes the reader, writer and buffers of the handler
     * @param appListener gets the messages other than ping and pong, and the exception that ends
     *                    the stream; may be null
     * @param pingPeriod  milliseconds of silence after a pong before the next ping; 0 or less for
     *                    no idle ping (the creator is then used as given)
     * @param pingTimeout milliseconds to wait for the pong before the stream is closed
     */
    public SocketStream(Endpoint endpoint, SocketID socketID, JeusSocketChannel channel, StreamContentHandlerCreator creator,
                        StreamHandlerListener appListener, long pingPeriod, long pingTimeout) throws IOException {
        this.endpoint = endpoint;
        this.socketID = socketID;
        this.appListener = appListener;
        if (pingPeriod > 0) {
            creator = new StreamContentHandlerCreatorPingDecorator(creator, pingPeriod, pingTimeout);
        }
        streamHandler = new NIOStreamHandler(channel, creator, this);
        endpoint.addSocketStream(this);
    }

    public StreamHandler getStreamHandler() {
        return streamHandler;
    }

    /**
     * The peer's SocketID.
     */
    public SocketID getSocketID() {
        return socketID;
    }

    /**
     * The SocketID of this stream's own Endpoint.
     */
    public SocketID getLocalSocketID() {
        return endpoint.getMySocketID();
    }

    public void write(NetworkControlPacket packet) throws IOException {
        streamHandler.write(packet);
    }

    /**
     * Writes a packet whose reply is a pong; the pong is handed to sync. With waitReply, this also
     * waits for it and throws IOException if it does not come in sync's timeout.
     */
    public void write(NetworkControlPacket packet, MsgSync sync, boolean waitReply) throws IOException {
        pongSyncs.add(sync);
        try {
            write(packet);
            if (waitReply) {
                sync.waitReply();
            }
        } catch (IOException e) {
            pongSyncs.remove(sync);
            throw e;
        }
    }

    public void receiveMessage(Object message, StreamHandler handler) {
        if (message instanceof NetworkControlPacket) {
            NetworkControlPacket packet = (NetworkControlPacket) message;
            if (packet.getCode() == PING) {
                NetworkControlPacket pong = new NetworkControlPacket(PONG);
                pong.setSocketID(getLocalSocketID());
                try {
                    write(pong);
                } catch (IOException e) {
                    receiveException(e, handler);
                }
                return;
            }
            if (packet.getCode() == PONG) {
                TimeoutAction timeoutAction = handler.getTimeoutAction();
                if (timeoutAction instanceof TimeoutActionForPing) {
                    ((TimeoutActionForPing) timeoutAction).pongReceived(handler);
                }
                MsgSync sync = pongSyncs.poll();
                if (sync != null) {
                    sync.setReply(packet);
                }
                return;
            }
        }
        if (appListener != null) {
            appListener.receiveMessage(message, handler);
        }
    }

    /**
     * Destroys the stream; the application listener hears of the exception once, from the call
     * that destroyed it.
     */
    public void receiveException(IOException e, StreamHandler handler) {
        if (destroy(e) && appListener != null) {
            appListener.receiveException(e, handler);
        }
    }

    /**
     * Closes the handler and leaves the Endpoint. Later calls do nothing.
     */
    public void destroy() {
        destroy(null);
    }

    private boolean destroy(IOException cause) {
        if (!destroyed.compareAndSet(false, true)) {
            return false;
        }
        endpoint.removeSocketStream(this);
        if (cause == null) {
            streamHandler.close();
        } else {
            streamHandler.close(cause);
        }
        return true;
    }

    @Override
    public String toString() {
        return "SocketStream[" + getLocalSocketID() + " -> " + socketID + ", " + streamHandler + ']';
    }
}
