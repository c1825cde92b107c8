/*
 * Runs NIOStreamHandlers over SSLSocketChannels on a TlsPair loopback connection, whose two ends
 * share one selector and one executor. The tests check messages in both directions after the TLS
 * handshake, a write queued before the handshake, the close of one side, a plain-text peer and a
 * WrappedSSLSocket that is told when the handshake ends. The last test builds SSLSocketChannels
 * directly and checks the ALPN provider they install on the engine.
 */
package jeus.io.impl.nio.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import jeus.transport.unification.WrappedSSLSocket;

import org.eclipse.jetty.alpn.ALPN;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLSocketChannelTest {
	/**
	 * Static, so one temporary directory serves the whole class; makeKey writes the key store
	 * there only once.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void key() throws Exception {
		TlsPair.makeKey(dir);
	}

	@Test
	void messagesCrossBothWaysAfterTheHandshake() throws Exception {
		try (TlsPair p = new TlsPair()) {
			NIOStreamHandler server = p.register(p.handler(p.accepted.socket(), false, p.serverRec));
			NIOStreamHandler client = p.register(p.handler(p.client.socket(), true, p.clientRec));
			// Waiting for both handshakes keeps the first writes below from racing the handshake;
			// writeBeforeHandshakeArrivesOnce covers that race on its own.
			MessageExchangeTest.waitFor(() -> server.getChannel().isHandShakeCompleted() && client.getChannel().isHandShakeCompleted());

			client.write(Arrays.asList("from", "client"));
			client.write(new byte[] {1, 2, 3});
			server.write(Arrays.asList("from", "server"));
			server.write(new byte[] {4, 5});
			assertEquals(Arrays.asList("from", "client"), p.serverRec.next());
			assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) p.serverRec.next());
			assertEquals(Arrays.asList("from", "server"), p.clientRec.next());
			assertArrayEquals(new byte[] {4, 5}, (byte[]) p.clientRec.next());

			// 40000 random bytes from a fixed seed: larger than one TLS record, so the data must
			// be split and put back together, and the same from run to run.
			byte[] big = new byte[40000];
			new Random(6).nextBytes(big);
			client.write(big);
			server.write(big);
			assertArrayEquals(big, (byte[]) p.serverRec.next());
			assertArrayEquals(big, (byte[]) p.clientRec.next());
			assertTrue(p.serverRec.errors.isEmpty() && p.clientRec.errors.isEmpty());
		}
	}

	@Test
	void writeBeforeHandshakeArrivesOnce() throws Exception {
		try (TlsPair p = new TlsPair()) {
			NIOStreamHandler client = p.register(p.handler(p.client.socket(), true, p.clientRec));
			// Only the client is registered, so the server cannot answer and the handshake stays
			// open while "early" waits to be sent.
			client.write("early");
			assertFalse(client.getChannel().isHandShakeCompleted());
			p.register(p.handler(p.accepted.socket(), false, p.serverRec));
			assertEquals("early", p.serverRec.next());
			client.write("late");
			assertEquals("late", p.serverRec.next());
			// No second copy of either message may follow within 300 ms.
			assertNull(p.serverRec.messages.poll(300, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	void closeNotifyClosesThePeer() throws Exception {
		try (TlsPair p = new TlsPair()) {
			NIOStreamHandler server = p.register(p.handler(p.accepted.socket(), false, p.serverRec));
			NIOStreamHandler client = p.register(p.handler(p.client.socket(), true, p.clientRec));
			client.write("hi");
			assertEquals("hi", p.serverRec.next());
			client.close();
			// Closing the client must surface as an error on the server, after which the server
			// handler closes and both leave the selector.
			assertNotNull(p.serverRec.errors.poll(5, TimeUnit.SECONDS));
			MessageExchangeTest.waitFor(() -> server.isClosed());
			assertTrue(client.isClosed());
			MessageExchangeTest.waitFor(() -> p.selector.getRegisteredSocketNum() == 0);
		}
	}

	@Test
	void plainPeerFailsTheHandshake() throws Exception {
		try (TlsPair p = new TlsPair()) {
			NIOStreamHandler server = p.register(p.handler(p.accepted.socket(), false, p.serverRec));
			// A plain HTTP request written straight to the TLS server side is not a TLS record, so
			// the server's handshake fails with an SSLException.
			p.client.write(ByteBuffer.wrap("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII")));
			assertTrue(p.serverRec.errors.poll(5, TimeUnit.SECONDS) instanceof SSLException);
			assertTrue(server.isClosed());
			assertTrue(server.getCloseCause() instanceof SSLException);
		}
	}

	/**
	 * A Socket that answers getChannel with the given channel and counts its handshakeComplete
	 * calls, so a test can see how often it was told.
	 */
	static class Wrapped extends Socket implements WrappedSSLSocket {
		final SocketChannel channel;
		final AtomicInteger told = new AtomicInteger();

		Wrapped(SocketChannel channel) {
			this.channel = channel;
		}

		@Override
		public SocketChannel getChannel() {
			return channel;
		}

		public void handshakeComplete() {
			told.incrementAndGet();
		}
	}

	@Test
	void wrappedSocketToldOnce() throws Exception {
		try (TlsPair p = new TlsPair()) {
			Wrapped wrapped = new Wrapped(p.accepted);
			NIOStreamHandler server = p.register(p.handler(wrapped, false, p.serverRec));
			NIOStreamHandler client = p.register(p.handler(p.client.socket(), true, p.clientRec));
			client.write("a");
			assertEquals("a", p.serverRec.next());
			server.write("b");
			assertEquals("b", p.clientRec.next());
			client.write("c");
			assertEquals("c", p.serverRec.next());
			// The handshake-complete notice must be given exactly once, even though three messages
			// cross in both directions.
			assertEquals(1, wrapped.told.get());
		}
	}

	@Test
	void alpnProviderSelectsOnce() throws Exception {
		// The channel is never connected; it only supplies a socket for the SSLSocketChannel
		// constructor.
		try (SocketChannel ch = SocketChannel.open()) {
			SSLEngine engine = TlsPair.context.createSSLEngine();
			SSLSocketChannel c = new SSLSocketChannel(ch.socket(), engine, Arrays.asList("h2", "http/1.1"), null);
			// The provider picks "h2" even though the client lists "http/1.1" first, so the choice
			// follows the list passed to the channel.
			assertEquals("h2", ((ALPN.ServerProvider) ALPN.get(engine)).select(Arrays.asList("http/1.1", "h2")));
			assertTrue(c.isAlpnApplied());
			// Once select has run, the provider is no longer registered on the engine.
			assertNull(ALPN.get(engine));

			engine = TlsPair.context.createSSLEngine();
			c = new SSLSocketChannel(ch.socket(), engine, Arrays.asList("h2"), null);
			// With no protocol in common, select returns null, ALPN counts as not applied, and the
			// provider is still removed.
			assertNull(((ALPN.ServerProvider) ALPN.get(engine)).select(Arrays.asList("spdy/3")));
			assertFalse(c.isAlpnApplied());
			assertNull(ALPN.get(engine));
		}
	}
}
