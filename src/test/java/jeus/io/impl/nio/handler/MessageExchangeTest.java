/*
 * Connects two NIOStreamHandlers over a real loopback TCP pair and drives them through one
 * NIOSelector. Each test writes on one handler, or raw bytes on a bare channel, and then checks
 * what the other side's Recorder receives: messages in order, or an IOException followed by a
 * closed handler. The setup builds the handlers but leaves registration to each test, so a test
 * can choose which side reads and when. The static waitFor is also used by SSLSocketChannelTest.
 */
package jeus.io.impl.nio.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jeus.io.handler.StreamHandler;
import jeus.io.handler.StreamHandlerListener;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.io.protocol.message.Message;
import jeus.util.ByteArray;
import jeus.util.properties.JeusNetProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageExchangeTest {
    /**
     * Collects what a handler hands to its listener. Both queues are thread-safe because the
     * selector thread adds to them while the test thread polls.
     */
    static class Recorder implements StreamHandlerListener {
        final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
        final BlockingQueue<IOException> errors = new LinkedBlockingQueue<IOException>();

        public void receiveMessage(Object message, StreamHandler handler) {
            messages.add(message);
        }

        public void receiveException(IOException e, StreamHandler handler) {
            errors.add(e);
        }

        /**
         * Waits up to five seconds for the next message and fails the test instead of returning
         * null, so a missing delivery shows as an assertion failure.
         */
        Object next() throws InterruptedException {
            Object message = messages.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no message arrived");
            return message;
        }
    }

    private NIOSelector selector;
    private SocketChannel client;
    private SocketChannel server;
    private final Recorder clientRecorder = new Recorder();
    private final Recorder serverRecorder = new Recorder();
    private NIOStreamHandler clientHandler;
    private NIOStreamHandler serverHandler;

    @BeforeEach
    void connect() throws IOException {
        selector = new NIOSelector("test", 50, 0);
        // Closing the listener after accept leaves both connected channels open; only the
        // listening socket is released.
        try (ServerSocketChannel listener = ServerSocketChannel.open()) {
            listener.bind(new InetSocketAddress("127.0.0.1", 0));
            // The blocking connect completes into the listener's backlog, so the accept on the
            // same thread returns at once.
            client = SocketChannel.open(listener.getLocalAddress());
            server = listener.accept();
        }
        // Handlers are not registered here: a test that registers only one side can write raw
        // bytes on the other channel without a handler reading them.
        clientHandler = new NIOStreamHandler(new JeusSocketChannel(client.socket()), new ContentHandlerCreator(), clientRecorder);
        serverHandler = new NIOStreamHandler(new JeusSocketChannel(server.socket()), new ContentHandlerCreator(), serverRecorder);
    }

    @AfterEach
    void close() throws IOException {
        selector.destroySelector();
        client.close();
        server.close();
    }

    @Test
    void everyFormArrivesInOrder() throws Exception {
        selector.registerHandler(clientHandler);
        selector.registerHandler(serverHandler);
        byte[] header = {9, 8};
        ByteArray[] list = {new ByteArray(new byte[] {1, 2}), new ByteArray(new byte[0]), new ByteArray(new byte[] {3})};

        clientHandler.write("an object");
        clientHandler.write(new byte[] {4, 5, 6});
        clientHandler.write(list);
        clientHandler.write(new ByteBuffer[] {ByteBuffer.wrap(new byte[] {7}), ByteBuffer.wrap(new byte[] {8, 9})});
        clientHandler.write(Arrays.asList("x", "y"), header);
        clientHandler.write(new byte[] {10}, header);
        clientHandler.write(list, header);
        serverHandler.write("a reply");

        assertEquals("an object", serverRecorder.next());
        assertArrayEquals(new byte[] {4, 5, 6}, (byte[]) serverRecorder.next());
        // assertArrayEquals on object arrays compares elements with equals, so the empty ByteArray
        // entry must survive the round trip as well.
        assertArrayEquals(list, (ByteArray[]) serverRecorder.next());
        // ByteBuffers that are written arrive as a ByteArray array, one entry per buffer.
        assertArrayEquals(new ByteArray[] {new ByteArray(new byte[] {7}), new ByteArray(new byte[] {8, 9})}, (ByteArray[]) serverRecorder.next());
        // Writes that carry a header arrive as a Message whose header and content are read
        // separately.
        Message message = (Message) serverRecorder.next();
        assertEquals(Arrays.asList("x", "y"), message.getContent());
        assertArrayEquals(header, message.getHeader());
        message = (Message) serverRecorder.next();
        assertArrayEquals(new byte[] {10}, (byte[]) message.getContent());
        assertArrayEquals(header, message.getHeader());
        message = (Message) serverRecorder.next();
        assertArrayEquals(list, (ByteArray[]) message.getContent());
        assertArrayEquals(header, message.getHeader());
        assertEquals("a reply", clientRecorder.next());
    }

    @Test
    void messageLargerThanTheReadBufferArrivesWhole() throws Exception {
        selector.registerHandler(clientHandler);
        selector.registerHandler(serverHandler);
        // 100 KiB filled with i cast to byte, so the pattern repeats every 256 bytes and a shifted
        // or dropped block would not compare equal.
        byte[] big = new byte[100 * 1024];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        clientHandler.write(big);
        assertArrayEquals(big, (byte[]) serverRecorder.next());
    }

    @Test
    void burstOfSmallMessagesArrivesOnceEach() throws Exception {
        selector.registerHandler(clientHandler);
        selector.registerHandler(serverHandler);
        for (int i = 0; i < 500; i++) {
            // Each int is boxed to an Integer; receiving it in order also checks that messages
            // sharing one read are split correctly.
            clientHandler.write(i);
        }
        for (int i = 0; i < 500; i++) {
            assertEquals(i, serverRecorder.next());
        }
        // After all 500 have arrived, an empty queue shows no message was delivered twice.
        assertTrue(serverRecorder.messages.isEmpty());
    }

    @Test
    void badMagicClosesTheHandler() throws Exception {
        selector.registerHandler(serverHandler);
        // Four raw bytes that are not the framing's magic value; only the server is registered, so
        // nothing reads the client side.
        client.write(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}));
        IOException error = serverRecorder.errors.poll(5, TimeUnit.SECONDS);
        assertNotNull(error);
        assertTrue(error.getMessage().startsWith("Bad magic number"));
        assertTrue(serverHandler.isClosed());
    }

    @Test
    void lengthsOverTheMaximumCloseTheHandler() throws Exception {
        // a byte message longer than the maximum; a list with more entries than the maximum
        client.write((ByteBuffer) ByteBuffer.allocate(8).putInt(133763771).putInt((int) JeusNetProperties.MESSAGE_MAX_SIZE + 1).flip());
        // Both raw headers are written before any handler is registered, so each handler finds
        // them already waiting on its first read.
        server.write((ByteBuffer) ByteBuffer.allocate(8).putInt(116921036).putInt(Integer.MAX_VALUE).flip());
        selector.registerHandler(serverHandler);
        selector.registerHandler(clientHandler);
        assertNotNull(serverRecorder.errors.poll(5, TimeUnit.SECONDS));
        assertNotNull(clientRecorder.errors.poll(5, TimeUnit.SECONDS));
        assertTrue(serverHandler.isClosed() && clientHandler.isClosed());
    }

    @Test
    void peerCloseEndsTheHandlerWithEOF() throws Exception {
        selector.registerHandler(serverHandler);
        // Waiting for the registration makes sure the close is seen by a registered handler and
        // not before the handler reaches the selector.
        waitFor(() -> selector.getRegisteredSocketNum() == 1);
        client.close();
        assertInstanceOf(EOFException.class, serverRecorder.errors.poll(5, TimeUnit.SECONDS));
        assertTrue(serverHandler.isClosed());
        // The close cause is kept on the handler as well as passed to the listener.
        assertInstanceOf(EOFException.class, serverHandler.getCloseCause());
        // The selector then drops the closed handler, bringing its count back to zero.
        waitFor(() -> selector.getRegisteredSocketNum() == 0);
    }

    @Test
    void writeTheSocketCannotTakeWaitsForOpWrite() throws Exception {
        // A 64 KiB send buffer, which the OS may round, keeps a 4 MiB write from fitting into the
        // socket at once.
        client.socket().setSendBufferSize(64 * 1024);
        selector.registerHandler(clientHandler);
        byte[] big = new byte[4 * 1024 * 1024];
        Arrays.fill(big, (byte) 7);
        // write returns with part of the data still queued; per the assertion, the handler then
        // asks the selector for OP_WRITE.
        clientHandler.write(big);
        // the peer is not reading yet, so the rest waits for OP_WRITE
        assertTrue((clientHandler.getInterestEvents() & SelectionKey.OP_WRITE) != 0);
        // The pause lets the unread backlog build up before the server starts reading.
        Thread.sleep(100);
        selector.registerHandler(serverHandler);
        assertArrayEquals(big, (byte[]) serverRecorder.next());
        // Once the whole array has been flushed, the handler drops its OP_WRITE interest.
        waitFor(() -> (clientHandler.getInterestEvents() & SelectionKey.OP_WRITE) == 0);
    }

    /**
     * Polls the condition every 10 ms and fails with "timed out" after five seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }
}
