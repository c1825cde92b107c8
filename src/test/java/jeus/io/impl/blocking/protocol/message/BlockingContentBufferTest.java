/*
 * Drives a BlockingContentBuffer that reads from one end of a loopback socket pair while the test
 * writes raw bytes into the other end. fill sets the expected body length, then calls readBuffer
 * until it returns true. The tests read an int, a byte array, a Buffer and a serialized object
 * from consecutive bodies. They also check that a length above JeusNetProperties.MESSAGE_MAX_SIZE
 * is refused and that EOF is reported when the peer closes mid-body.
 */
package jeus.io.impl.blocking.protocol.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.Loopback;
import jeus.util.properties.JeusNetProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The StreamHandler only lends its socket: a blocking one with a read timeout. */
@Timeout(5)
class BlockingContentBufferTest {
    private Loopback loopback;
    private SocketChannel peer;
    private BlockingContentBuffer buffer;

    @BeforeEach
    void connect() throws IOException {
        loopback = new Loopback();
        SocketChannel[] pair = loopback.pair();
        peer = pair[0];
        // The two-second read timeout keeps a blocking read from waiting forever, and the
        // class-level @Timeout(5) bounds each test as a whole.
        pair[1].socket().setSoTimeout(2000);
        // No listener is given; the handler only supplies its socket to the buffer.
        NIOStreamHandler handler = new NIOStreamHandler(new JeusSocketChannel(pair[1].socket()), new ContentHandlerCreator(), null);
        buffer = new BlockingContentBuffer(handler, getClass().getClassLoader());
    }

    @AfterEach
    void close() throws IOException {
        loopback.close();
    }

    private void fill(int length) throws IOException {
        buffer.resetBuffer(length);
        while (!buffer.readBuffer()) {
        }
    }

    @Test
    void bodiesOfKnownLengthComeOutInEachForm() throws Exception {
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(serialized);
        out.writeObject("hello");
        out.close();
        byte[] object = serialized.toByteArray();
        ByteBuffer body = ByteBuffer.allocate(12 + object.length);
        // The body is 4 + 3 + 5 + object.length bytes, sent as one write. It is read back as three
        // bodies: 7 bytes (the int 7 followed by 1, 2, 3), then 5 bytes, then the serialized
        // object.
        body.putInt(7).put(new byte[] {1, 2, 3}).put(new byte[] {4, 5, 6, 7, 8}).put(object).flip();
        peer.write(body);

        fill(7);
        assertEquals(7, buffer.readIntFromBuffer());
        // The int used 4 of the 7 bytes; taking those 4 off leaves 3, which is what the byte-array
        // read must return.
        buffer.decreaseAppLength(4);
        assertArrayEquals(new byte[] {1, 2, 3}, buffer.readByteArrayFromBuffer());
        fill(5);
        Buffer part = buffer.readToBuffer();
        byte[] bytes = new byte[part.remaining()];
        part.get(bytes);
        assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, bytes);
        fill(object.length);
        assertEquals("hello", buffer.readObjectFromBuffer());
    }

    @Test
    void lengthAboveMaximumIsRefused() {
        // One byte over the maximum makes resetBuffer throw before anything is read.
        assertThrows(IOException.class, () -> buffer.resetBuffer((int) JeusNetProperties.MESSAGE_MAX_SIZE + 1));
    }

    @Test
    void peerClosingBeforeBodyIsInThrowsEOF() throws IOException {
        peer.write(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        // Only 3 of the 10 expected bytes arrive before the close, so fill must end with
        // EOFException rather than loop.
        peer.close();
        assertThrows(EOFException.class, () -> fill(10));
    }
}
