package jeus.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

/** Loopback helpers shared by the acceptor tests. */
public final class AcceptorTestSupport {
	/** Keeps the accepted sockets; while fail is set, onSocket throws instead. */
	public static class Recorder implements SocketListener {
		public final BlockingQueue<Socket> sockets = new LinkedBlockingQueue<>();
		public volatile boolean fail;

		@Override
		public void onSocket(Socket socket) throws IOException {
			if (fail)
				throw new IOException("rejected by test");
			sockets.add(socket);
		}
	}

	public static InetAddress loopback() throws UnknownHostException {
		return InetAddress.getByName("127.0.0.1");
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, loopback())) {
			return s.getLocalPort();
		}
	}

	public static Socket connect(int port) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(loopback(), port), 2000);
		s.setSoTimeout(2000);
		return s;
	}

	/** Three clients connect; each arrives as a connected socket whose remote port is a client's local port. */
	public static void acceptsThree(Recorder r, int port) throws Exception {
		Set<Integer> clientPorts = new HashSet<>(), remotePorts = new HashSet<>();
		List<Socket> open = new ArrayList<>();
		try {
			for (int i = 0; i < 3; i++) {
				Socket c = connect(port);
				open.add(c);
				clientPorts.add(c.getLocalPort());
			}
			for (int i = 0; i < 3; i++) {
				Socket s = r.sockets.poll(2, TimeUnit.SECONDS);
				assertNotNull(s, "onSocket call " + (i + 1));
				open.add(s);
				assertTrue(s.isConnected());
				remotePorts.add(s.getPort());
			}
			assertEquals(clientPorts, remotePorts);
		} finally {
			for (Socket s : open)
				s.close();
		}
	}

	/** One connection is accepted and reaches the listener. */
	public static void acceptsOne(Recorder r, int port) throws Exception {
		try (Socket c = connect(port)) {
			Socket s = r.sockets.poll(2, TimeUnit.SECONDS);
			assertNotNull(s);
			assertEquals(c.getLocalPort(), s.getPort());
			s.close();
		}
	}

	/** The listener throws: the acceptor closes that socket, so the client reads end of stream. */
	public static void rejectsOne(Recorder r, int port) throws Exception {
		r.fail = true;
		try (Socket c = connect(port)) {
			assertEquals(-1, c.getInputStream().read());
		} finally {
			r.fail = false;
		}
	}

	/** Connections to the port are refused within two seconds. */
	public static void assertRefused(int port) throws Exception {
		long end = System.currentTimeMillis() + 2000;
		while (true) {
			try (Socket s = connect(port)) {
				assertTrue(System.currentTimeMillis() < end, "port " + port + " still accepts");
			} catch (ConnectException expected) {
				return;
			}
			Thread.sleep(20);
		}
	}

	public static boolean threadAlive(String prefix) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith(prefix) && t.isAlive())
				return true;
		return false;
	}
}
