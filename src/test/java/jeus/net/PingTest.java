/*
 * Tests the ping handling of SocketStream and its support classes over Loopback pairs on an
 * NIOSelector. One test lets streams ping on their own and checks that a stream whose peer answers
 * stays open while one whose peer never reads times out. Another runs PingTimerTask once on an
 * Endpoint and checks that only the stream that answered survives. The last checks the default
 * behaviour of AcceptorConnectionListenerSupport.
 */
package jeus.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static jeus.net.Loopback.endpoint;
import static jeus.net.Loopback.stream;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.Loopback.Recorder;
import jeus.net.connection.PingTimerTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PingTest {
    /**
     * Created inside each test, so it is null if a test fails before that point; the teardown
     * checks for this.
     */
    private NIOSelector selector;

    @AfterEach
    void stop() {
        if (selector != null) {
            selector.destroySelector();
        }
    }

    @Test
    void pingOnIdleKeepsAnsweredStreamAndClosesSilentOne() throws Exception {
        selector = new NIOSelector("t", 20, 100);
        try (Loopback net = new Loopback()) {
            SocketChannel[] p = net.pair();
            Recorder answered = new Recorder();
            // Stream a pings with period 100 and timeout 300; its peer b is registered and
            // answers.
            SocketStream a = stream(endpoint("a"), "b", p[0], answered, 100, 300);
            AtomicInteger pings = new AtomicInteger();
            // Stream b counts the PING packets it receives and then passes each one to super, so
            // it still answers as a normal stream would.
            SocketStream b = new SocketStream(endpoint("b"), new SocketID("a"), new JeusSocketChannel(p[1].socket()),
                    new ContentHandlerCreator(), null, 0, 0) {
                @Override
                public void receiveMessage(Object message, StreamHandler handler) {
                    if (message instanceof NetworkControlPacket && ((NetworkControlPacket) message).getCode() == SocketStream.PING) {
                        pings.incrementAndGet();
                    }
                    super.receiveMessage(message, handler);
                }
            };
            // the peer of this one never reads
            Endpoint c = endpoint("c");
            Recorder silent = new Recorder();
            // The accepted end of this second pair gets no handler, so nothing reads the pings and
            // no reply returns within 150 ms.
            SocketStream s = stream(c, "silent", net.pair()[0], silent, 100, 150);
            selector.registerHandler(a.getStreamHandler());
            selector.registerHandler(b.getStreamHandler());
            selector.registerHandler(s.getStreamHandler());

            IOException timeout = silent.errors.poll(3, SECONDS);
            assertNotNull(timeout);
            // The error text carries the timeout in milliseconds.
            assertEquals("Ping Timeout: 150ms", timeout.getMessage());
            assertTrue(s.getStreamHandler().isClosed());
            // The timed-out stream is also removed from its endpoint.
            assertEquals(0, c.getSocketStreams().length);

            // every ping after the first one is sent only because a pong re-armed the action
            long deadline = System.currentTimeMillis() + 3000;
            // Waits up to three seconds for at least four pings to reach b.
            while (pings.get() < 4 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(pings.get() >= 4, "pings " + pings);
            assertFalse(a.getStreamHandler().isClosed());
            // Pings and their answers stay inside the streams; the application listener of a sees
            // no message and no error.
            assertTrue(answered.errors.isEmpty() && answered.messages.isEmpty());
        }
    }

    @Test
    void pingTimerTaskDestroysTheStreamWithoutReply() throws Exception {
        selector = new NIOSelector("t", 20, 0);
        try (Loopback net = new Loopback()) {
            Endpoint e = endpoint("e");
            SocketChannel[] p = net.pair();
            // answering and silent share endpoint e. answering is paired with peer, while silent's
            // other end gets no handler, so nothing answers it.
            SocketStream answering = stream(e, "b", p[0], null, 0, 0);
            SocketStream peer = stream(endpoint("b"), "e", p[1], null, 0, 0);
            SocketStream silent = stream(e, "c", net.pair()[0], null, 0, 0);
            for (SocketStream stream : Arrays.asList(answering, peer, silent)) {
                selector.registerHandler(stream.getStreamHandler());
            }
            // The pause gives the selector time to take up the three registrations before the task
            // runs.
            Thread.sleep(150);

            // run is called on the test thread, and the assertions that follow need its checks to
            // have finished by the time it returns.
            new PingTimerTask(e, 200, 400).run();

            // Only the stream that answered stays listed on the endpoint.
            assertArrayEquals(new SocketStream[]{answering}, e.getSocketStreams());
            assertTrue(silent.getStreamHandler().isClosed());
            assertFalse(answering.getStreamHandler().isClosed());
        }
    }

    @Test
    void listenerDefaults() throws Exception {
        selector = new NIOSelector("t", 20, 0);
        try (Loopback net = new Loopback()) {
            SocketChannel[] p = net.pair();
            Recorder received = new Recorder();
            SocketStream s = stream(endpoint("a"), "b", p[0], null, 0, 0);
            SocketStream peer = stream(endpoint("b"), "a", p[1], received, 0, 0);
            selector.registerHandler(s.getStreamHandler());
            selector.registerHandler(peer.getStreamHandler());
            // An empty subclass, so every call below uses the default methods.
            AcceptorConnectionListenerSupport listener = new AcceptorConnectionListenerSupport() {
            };
            NetworkControlPacket packet = new NetworkControlPacket(1);
            packet.setSocketID(new SocketID("a"));

            // The default sends the packet to the peer, which receives it with its code and
            // SocketID intact.
            listener.connectionAllowed(s, packet, 0, null);
            NetworkControlPacket got = (NetworkControlPacket) received.messages.poll(3, SECONDS);
            assertEquals(1, got.getCode());
            assertEquals(new SocketID("a"), got.getSocketID());

            s.destroy();
            // Once the stream is destroyed, the same call throws an IOException.
            assertThrows(IOException.class, () -> listener.connectionAllowed(s, packet, 0, null));

            Object data = new Object();
            // The default returns the data it is given unchanged, including null.
            assertSame(data, listener.getPiggybackData(2, s, data));
            assertNull(listener.getPiggybackData(2, s, null));
        }
    }
}
