package jeus.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.io.handler.StreamHandler;
import jeus.io.handler.StreamHandlerListener;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.protocol.message.ContentHandlerCreator;

/**
 * Connected loopback channel pairs on 127.0.0.1, closed together, and SocketStreams on them.
 */
public class Loopback implements AutoCloseable {
    /**
     * Bound in the constructor to port 0, so the OS picks a free port.
     */
    private final ServerSocketChannel server = ServerSocketChannel.open();
    /**
     * Every channel handed out by pair, kept so that close can shut them all.
     */
    private final List<SocketChannel> opened = new ArrayList<>();

    public Loopback() throws IOException {
        server.bind(new InetSocketAddress("127.0.0.1", 0));
    }

    /** [0] the connecting side, [1] the accepted side */
    public SocketChannel[] pair() throws IOException {
        // The blocking connect completes into the listener's backlog, so accept on the same thread
        // returns at once.
        SocketChannel client = SocketChannel.open(server.getLocalAddress());
        SocketChannel accepted = server.accept();
        opened.add(client);
        opened.add(accepted);
        return new SocketChannel[]{client, accepted};
    }

    public static SocketStream stream(Endpoint endpoint, String peer, SocketChannel channel, StreamHandlerListener listener,
                                      long pingPeriod, long pingTimeout) throws IOException {
        // The peer name becomes the stream's SocketID, and the channel is wrapped as a
        // JeusSocketChannel with the default ContentHandlerCreator.
        return new SocketStream(endpoint, new SocketID(peer), new JeusSocketChannel(channel.socket()),
                new ContentHandlerCreator(), listener, pingPeriod, pingTimeout);
    }

    public static Endpoint endpoint(String name) {
        return new Endpoint(new SocketID(name));
    }

    @Override
    public void close() throws IOException {
        // Channels close in the order they were opened, then the listener; an exception from one
        // close skips the rest.
        for (SocketChannel channel : opened) {
            channel.close();
        }
        server.close();
    }

    /** An application listener keeping what it is given. */
    public static class Recorder implements StreamHandlerListener {
        /**
         * Both queues are thread-safe because handlers add to them from the selector thread while
         * tests poll.
         */
        public final BlockingQueue<Object> messages = new LinkedBlockingQueue<>();
        public final BlockingQueue<IOException> errors = new LinkedBlockingQueue<>();

        public void receiveMessage(Object message, StreamHandler handler) {
            messages.add(message);
        }

        public void receiveException(IOException e, StreamHandler handler) {
            errors.add(e);
        }
    }
}
