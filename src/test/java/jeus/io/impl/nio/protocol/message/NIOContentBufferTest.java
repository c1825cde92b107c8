/*
 * Reads message bodies through the content buffer that ContentHandlerCreator makes for a handler
 * that is never registered. The handler's blocking channel is read directly on the test thread,
 * and the peer end of a Loopback pair supplies the bytes. The tests cover the read forms, the
 * length limit, a peer that closes first and a selector type that is refused.
 */
package jeus.io.impl.nio.protocol.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentBuffer;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.Loopback;
import jeus.util.properties.JeusNetProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The handler is not registered: its blocking channel is read on the test thread. */
@Timeout(5)
class NIOContentBufferTest {
    private Loopback loopback;
    private SocketChannel peer;
    private NIOStreamHandler handler;
    private StreamContentBuffer buffer;

    @BeforeEach
    void connect() throws IOException {
        loopback = new Loopback();
        SocketChannel[] pair = loopback.pair();
        peer = pair[0];
        ContentHandlerCreator creator = new ContentHandlerCreator();
        // A null listener is enough because nothing delivers messages; the buffer is only read
        // directly.
        handler = new NIOStreamHandler(new JeusSocketChannel(pair[1].socket()), creator, null);
        // The first argument is taken as a selector type: 1 yields an NIOContentBuffer, while 4
        // throws, as otherSelectorTypeIsRefused checks.
        buffer = creator.createContentBuffer(1, handler);
    }

    @AfterEach
    void close() throws IOException {
        loopback.close();
    }

    static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Sets the length to read, then calls readBuffer until it reports the body complete. With no
     * data the loop spins, which the class-wide five-second timeout bounds.
     */
    static void fill(StreamContentBuffer buffer, int length) throws IOException {
        buffer.resetBuffer(length);
        while (!buffer.readBuffer()) {
        }
    }

    @Test
    void bodiesOfKnownLengthComeOutInEachForm() throws Exception {
        assertInstanceOf(NIOContentBuffer.class, buffer);
        byte[] object = serialize("hello");
        // 12 is the 4-byte int plus the 3-byte and 5-byte arrays; the serialized object follows.
        ByteBuffer body = ByteBuffer.allocate(12 + object.length);
        body.putInt(7).put(new byte[] {1, 2, 3}).put(new byte[] {4, 5, 6, 7, 8}).put(object).flip();
        peer.write(body);

        // Seven bytes hold the int and the three bytes after it. Taking 4 off the application
        // length after the int leaves 3, and per the assertion readByteArrayFromBuffer then
        // returns exactly those three bytes.
        fill(buffer, 7);
        assertEquals(7, buffer.readIntFromBuffer());
        buffer.decreaseAppLength(4);
        assertArrayEquals(new byte[] {1, 2, 3}, buffer.readByteArrayFromBuffer());
        fill(buffer, 5);
        // readToBuffer hands out the filled body as a Buffer whose remaining bytes are the five
        // just read.
        Buffer part = buffer.readToBuffer();
        byte[] bytes = new byte[part.remaining()];
        part.get(bytes);
        assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, bytes);
        fill(buffer, object.length);
        assertEquals("hello", buffer.readObjectFromBuffer());
    }

    @Test
    void lengthAboveMaximumIsRefused() {
        // The length is checked in resetBuffer, before any byte is read.
        assertThrows(IOException.class, () -> buffer.resetBuffer((int) JeusNetProperties.MESSAGE_MAX_SIZE + 1));
    }

    @Test
    void peerClosingBeforeAnyByteClosesHandlerWithEOF() throws IOException {
        peer.close();
        // With the peer already closed, the first read hits end of stream: readBuffer returns
        // false and the handler closes with an EOFException as its cause.
        buffer.resetBuffer(10);
        assertFalse(buffer.readBuffer());
        assertTrue(handler.isClosed());
        assertInstanceOf(EOFException.class, handler.getCloseCause());
    }

    @Test
    void otherSelectorTypeIsRefused() {
        assertThrows(RuntimeException.class, () -> new ContentHandlerCreator().createContentBuffer(4, handler));
    }
}
