/*
 * Swaps in NIORawStreamContentReader through a ContentHandlerCreator subclass and registers the
 * handler on a selector. It then checks that the peer's raw bytes reach the listener in order as
 * ByteBuffers, with no staging read buffer on the channel, and that a peer close shuts the handler
 * with a ClosedChannelException.
 */
package jeus.io.impl.nio.protocol.raw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.Loopback;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NIORawStreamContentReaderTest {
    private NIOSelector selector;
    private Loopback loopback;
    private SocketChannel peer;
    private final Loopback.Recorder recorder = new Loopback.Recorder();
    private NIOStreamHandler handler;

    @BeforeEach
    void connect() throws IOException {
        selector = new NIOSelector("t", 50, 0);
        loopback = new Loopback();
        SocketChannel[] pair = loopback.pair();
        peer = pair[0];
        // The override ignores the selector type and always returns the raw reader, so every read
        // goes through it.
        handler = new NIOStreamHandler(new JeusSocketChannel(pair[1].socket()), new ContentHandlerCreator() {
            @Override
            public StreamContentReader createContentReader(StreamHandler endpoint, int selectorType) {
                return new NIORawStreamContentReader(endpoint);
            }
        }, recorder);
        selector.registerHandler(handler);
    }

    @AfterEach
    void close() throws IOException {
        selector.destroySelector();
        loopback.close();
    }

    /**
     * TCP may split or join the peer's writes, so ByteBuffers are collected until count bytes have
     * arrived; each byte maps to one char because the tests send US-ASCII only.
     */
    private String receive(int count) throws InterruptedException {
        StringBuilder got = new StringBuilder();
        while (got.length() < count) {
            ByteBuffer message = (ByteBuffer) recorder.messages.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "received only " + got);
            while (message.hasRemaining()) {
                got.append((char) message.get());
            }
        }
        return got.toString();
    }

    @Test
    void peersBytesArriveInOrderWithoutStagingBuffer() throws Exception {
        peer.write(ByteBuffer.wrap("abc".getBytes("US-ASCII")));
        assertEquals("abc", receive(3));
        peer.write(ByteBuffer.wrap("defg".getBytes("US-ASCII")));
        assertEquals("defg", receive(4));
        // The raw reader leaves the channel without a read buffer of its own.
        assertNull(handler.getChannel().getReadBuffer());
    }

    @Test
    void peerClosingClosesHandlerWithClosedChannelException() throws Exception {
        peer.close();
        // The raw path reports a peer close as ClosedChannelException, where the message path in
        // MessageExchangeTest reports EOFException.
        assertInstanceOf(ClosedChannelException.class, recorder.errors.poll(5, TimeUnit.SECONDS));
        assertTrue(handler.isClosed());
        assertInstanceOf(ClosedChannelException.class, handler.getCloseCause());
    }
}
