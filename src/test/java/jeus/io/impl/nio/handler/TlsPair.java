/*
 * Builds one TLS context from a self-signed key and opens a loopback connection whose two ends can
 * each be wrapped in an NIOStreamHandler over an SSLSocketChannel. makeKey must run before any
 * handler is built, because handler reads the static context. Every handler shares this pair's
 * selector and executor, and close tears all of them down.
 */
package jeus.io.impl.nio.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import jeus.io.impl.nio.NIOSelector;
import jeus.io.protocol.message.ContentHandlerCreator;

/**
 * A loopback connection, both ends ready for NIOStreamHandlers on SSLSocketChannels sharing one
 * selector and one executor. The key is a self-signed one made by the JDK's keytool.
 */
class TlsPair implements AutoCloseable {
	/**
	 * Shared by every TlsPair and by SSLSocketChannelTest, which creates engines from it directly.
	 */
	static SSLContext context;

	/**
	 * synchronized with the early return makes this one-shot: later calls ignore their directory
	 * and keep the first context.
	 */
	static synchronized void makeKey(File dir) throws Exception {
		if (context != null) return;
		File store = new File(dir, "key.p12");
		char[] pw = "secret".toCharArray();
		// Runs keytool from the running JDK; stderr is merged into stdout so the process has one
		// output stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		// A non-zero exit from keytool fails the setup before the missing key store is read.
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as the trust store, so each side trusts the other's self-signed
		// certificate.
		tmf.init(ks);
		SSLContext c = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the context use the default source of randomness.
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		context = c;
	}

	final NIOSelector selector = new NIOSelector("t", 50, 0);
	/**
	 * Passed to every SSLSocketChannel this pair builds.
	 */
	final ExecutorService executor = Executors.newCachedThreadPool();
	final ServerSocketChannel listening = ServerSocketChannel.open();
	final SocketChannel client, accepted;
	final MessageExchangeTest.Recorder clientRec = new MessageExchangeTest.Recorder(), serverRec = new MessageExchangeTest.Recorder();

	TlsPair() throws IOException {
		listening.bind(new InetSocketAddress("127.0.0.1", 0));
		client = SocketChannel.open(listening.getLocalAddress());
		// The connect completes into the backlog, so accept on the same thread returns at once.
		accepted = listening.accept();
	}

	NIOStreamHandler handler(Socket socket, boolean clientMode, MessageExchangeTest.Recorder rec) throws IOException {
		SSLEngine engine = context.createSSLEngine();
		engine.setUseClientMode(clientMode);
		// beginHandshake is called before the engine is handed to the channel, so the handshake is
		// already under way when the handler is registered.
		engine.beginHandshake();
		return new NIOStreamHandler(new SSLSocketChannel(socket, engine, executor), new ContentHandlerCreator(), rec);
	}

	NIOStreamHandler register(NIOStreamHandler h) throws IOException {
		selector.registerHandler(h);
		return h;
	}

	public void close() throws IOException {
		// The selector and executor are stopped before the channels close.
		selector.destroySelector();
		executor.shutdownNow();
		client.close();
		accepted.close();
		listening.close();
	}
}
