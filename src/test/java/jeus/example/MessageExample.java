/*
 * Starts a loopback server through a NonBlockingChannelAcceptor and connects a client, both served
 * by one NIOSelector. Each accepted socket is wrapped in an NIOStreamHandler whose listener writes
 * "reply to" plus the message back. The client sends two messages and counts the replies on a
 * latch. Teardown closes the client, stops the acceptor and destroys the selector, and only then
 * fails if the replies did not arrive within five seconds.
 */
package jeus.example;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jeus.io.handler.StreamHandler;
import jeus.io.handler.StreamHandlerListener;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.impl.nio.NonBlockingChannelAcceptor;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.message.ContentHandlerCreator;

/**
 * The library as a caller uses it: an acceptor hands each connection to a server-side handler
 * that answers every message, and a client handler sends two messages and prints the replies.
 */
public class MessageExample {
	public static void main(String[] args) throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int port;
		// Binding port 0 and closing the socket at once picks a free port number for the acceptor
		// to bind.
		try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
			port = probe.getLocalPort();
		}
		NIOSelector selector = new NIOSelector("example", 1000, 0);

		// This listener runs once for each accepted socket and registers a new server-side handler
		// with the same selector that serves the client.
		NonBlockingChannelAcceptor acceptor = new NonBlockingChannelAcceptor(port, socket -> {
			StreamHandlerListener answering = new StreamHandlerListener() {
				public void receiveMessage(Object message, StreamHandler handler) {
					try {
						handler.write("reply to " + message);
					} catch (IOException e) {
						// If the reply cannot be written, the handler is closed with that cause.
						handler.close(e);
					}
				}

				public void receiveException(IOException e, StreamHandler handler) {
				}
			};
			selector.registerHandler(new NIOStreamHandler(new JeusSocketChannel(socket), new ContentHandlerCreator(), answering));
		}, 50, Collections.singleton(loopback));
		acceptor.start("example-acceptor");

		CountDownLatch replies = new CountDownLatch(2);
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(loopback, port));
		NIOStreamHandler client = new NIOStreamHandler(new JeusSocketChannel(channel.socket()), new ContentHandlerCreator(), new StreamHandlerListener() {
			public void receiveMessage(Object message, StreamHandler handler) {
				System.out.println("received: " + message);
				replies.countDown();
			}

			public void receiveException(IOException e, StreamHandler handler) {
				System.out.println("closed: " + e);
			}
		});
		selector.registerHandler(client);
		client.write("hello");
		client.write("world");

		// The timeout result is kept and acted on after teardown, so a missing reply still
		// releases the client, the acceptor and the selector.
		boolean answered = replies.await(5, TimeUnit.SECONDS);
		client.close();
		acceptor.stop();
		selector.destroySelector();
		if (!answered) {
			throw new IllegalStateException("no reply within 5 seconds");
		}
	}
}
