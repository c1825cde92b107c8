/*
 * These tests exercise UDP multicast transports end to end. A UDPSenderTransport sends byte
 * arrays, serializable objects and ByteBuffer ranges, either to every receiver or to named ones.
 * Each UDPReceiverTransport hands every message to a Recorder, together with a transport that can
 * reply under the original sender's name. setUp picks a free port and a single-thread pool for
 * each test, and tearDown stops every transport recorded in started before shutting the pool down.
 * Recorder turns the asynchronous callbacks into queues that tests poll with a time limit.
 */
package jeus.transport.udp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jeus.net.SockPassConstants;
import jeus.transport.LifeCycle;
import jeus.transport.LifeCycleStates;
import jeus.transport.MulticastTransport;
import jeus.transport.MulticastTransportListener;
import jeus.transport.TransportException;
import jeus.transport.TransportListener;
import jeus.util.pool.ManagedThreadPool;

/**
 * All transports use the loopback interface (multicast TTL 1, group joined on lo only), so no packet
 * leaves the machine. One pool thread keeps deliveries in arrival order: a marker sent last proves
 * that nothing before it was delivered.
 */
class UDPTransportTest {
	private InetAddress group;
	private NetworkInterface lo;
	private int port;
	private ManagedThreadPool pool;
	/**
	 * The receiver() and sender() helpers add to this list, and tearDown stops the transports in
	 * start order.
	 */
	private final List<LifeCycle> started = new ArrayList<LifeCycle>();

	static class Recorder implements MulticastTransportListener {
		/**
		 * Each entry is a pair of the transport passed to onMessage and the message itself.
		 */
		final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();
		final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();

		public void onMessage(MulticastTransport transport, Object message) {
			messages.add(new Object[] { transport, message });
		}

		public void onException(LifeCycle transport, Exception e) {
			errors.add(e);
		}

		Object[] take() throws InterruptedException {
			// A three-second limit makes a lost packet fail with a message instead of hanging the
			// test.
			Object[] m = messages.poll(3, TimeUnit.SECONDS);
			assertNotNull(m, "no message arrived");
			return m;
		}

		Object next() throws InterruptedException {
			return take()[1];
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		group = InetAddress.getByName("239.255.8.8");
		lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
		// Binding to port 0 lets the system choose a free port. The socket is then closed so the
		// transports can use that port.
		DatagramSocket free = new DatagramSocket(0);
		port = free.getLocalPort();
		free.close();
		pool = new ManagedThreadPool("udp-test", 1);
	}

	@AfterEach
	void tearDown() throws Throwable {
		for (LifeCycle t : started)
			t.stop();
		pool.shutdown();
	}

	private UDPTransportConfig config(String name) {
		// The 200 is the packet buffer size and the 64 the room for receiver names, as the
		// oversize-send and long-name tests rely on.
		return new UDPTransportConfig(name, group, port, 200, 64, pool, lo);
	}

	private UDPReceiverTransport receiver(String name, Recorder listener) throws Throwable {
		UDPReceiverTransport t = new UDPReceiverTransport(config(name));
		t.setTransportListener(listener);
		t.start();
		started.add(t);
		return t;
	}

	private UDPSenderTransport sender(String name) throws Throwable {
		UDPSenderTransport t = new UDPSenderTransport(config(name));
		t.start();
		started.add(t);
		return t;
	}

	/**
	 * The assertion requires "end" to be r's very next message, so any unwanted delivery queued
	 * earlier fails it.
	 */
	private static void marker(UDPSenderTransport s, String name, Recorder r) throws InterruptedException {
		s.sendMessage(name, "end");
		assertEquals("end", r.next());
	}

	@Test
	void sendToAll() throws Throwable {
		Recorder a = new Recorder(), b = new Recorder();
		receiver("A", a);
		receiver("B", b);
		UDPSenderTransport s = sender("S");

		// ByteBuffer.wrap with offset 1 and length 2 exposes only the bytes 4 and 5, and those are
		// all that arrive.
		ArrayList<String> object = new ArrayList<String>(Arrays.asList("x", "y"));
		s.sendMessage(new byte[] { 1, 2, 3 });
		s.sendMessage(object);
		s.sendMessage(ByteBuffer.wrap(new byte[] { 9, 4, 5 }, 1, 2));
		for (Recorder r : new Recorder[] { a, b }) {
			Object[] m = r.take();
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) m[1]);
			// The transport given to the listener reports the sender's name, "S", through
			// getRemote.
			assertEquals("S", ((UDPSenderTransport) m[0]).getRemote());
			assertEquals(object, r.next());
			assertArrayEquals(new byte[] { 4, 5 }, (byte[]) r.next());
		}
	}

	@Test
	void namedReceiversAndOwnPackets() throws Throwable {
		Recorder a = new Recorder(), b = new Recorder();
		receiver("A", a);
		receiver("B", b);
		UDPSenderTransport s = sender("S");

		s.sendMessage("A", "one");
		Object[] m = a.take();
		assertEquals("one", m[1]);
		s.sendMessage(Arrays.asList("A", "B"), "two");
		assertEquals("two", a.next());
		assertEquals("two", b.next());
		// No receiver is named C, so nothing should arrive. The markers at the end would catch a
		// stray delivery.
		s.sendMessage("C", "three");

		// the reply transport sends under A's name over A's socket: B hears it, A does not
		((MulticastTransport) m[0]).sendMessage("back");
		m = b.take();
		assertEquals("back", m[1]);
		assertEquals("A", ((UDPSenderTransport) m[0]).getRemote());
		// a transport of its own named A is ignored by A too
		sender("A").sendMessage("self");
		// B hears "self", while A's next message must be the marker.
		assertEquals("self", b.next());
		marker(s, "A", a);
		marker(s, "B", b);
	}

	@Test
	void receiverNameLongerThanReceiverRoom() throws Throwable {
		// The format produces 70 zeros, six bytes more than the 64-byte room.
		final String name = String.format("%070d", 0); // the receiver room is 64 bytes
		Recorder r = new Recorder();
		receiver(name, r);
		final UDPSenderTransport s = sender("S");
		// The preemptive timeout fails the test if sending to an oversize name hangs. The receiver
		// must still match the name and deliver the message.
		assertTimeoutPreemptively(Duration.ofSeconds(3), () -> s.sendMessage(name, "long"));
		assertEquals("long", r.next());
	}

	@Test
	void badPackets() throws Throwable {
		Recorder a = new Recorder();
		receiver("A", a);
		UDPSenderTransport s = sender("S");
		// A plain multicast socket on lo sends hand-built packets past the sender transport's
		// framing.
		MulticastSocket raw = new MulticastSocket();
		try {
			raw.setNetworkInterface(lo);
			// magic, flag, then a sender length running past the 200-byte buffer
			byte[] bad = Arrays.copyOf(SockPassConstants.MAGIC, SockPassConstants.MAGIC.length + 4);
			// The byte after the flag is read as the sender length. A value of 250 runs past the
			// buffer, so the receiver reports a TransportException to onException.
			bad[SockPassConstants.MAGIC.length + 1] = (byte) 250;
			raw.send(new DatagramPacket(bad, bad.length, group, port));
			Exception e = a.errors.poll(3, TimeUnit.SECONDS);
			assertTrue(e instanceof TransportException, String.valueOf(e));
			assertEquals("Sender is required", e.getMessage());

			// a well-formed packet from "X" to all, but without the magic
			byte[] noMagic = Arrays.copyOf(bad, SockPassConstants.MAGIC.length + 4);
			// Changing the first byte breaks the magic. The rest is a valid frame from sender X,
			// which the receiver must drop with no error, as the marker and the empty error queue
			// confirm.
			noMagic[0]++;
			noMagic[SockPassConstants.MAGIC.length + 1] = 1;
			noMagic[SockPassConstants.MAGIC.length + 2] = 'X';
			raw.send(new DatagramPacket(noMagic, noMagic.length, group, port));
		} finally {
			raw.close();
		}
		marker(s, "A", a);
		assertTrue(a.errors.isEmpty());
	}

	@Test
	void sendErrorsAndListenerRules() throws Throwable {
		final UDPSenderTransport s = new UDPSenderTransport(config("S"));
		// Sending before start fails with a TransportException.
		TransportException e = assertThrows(TransportException.class, () -> s.sendMessage(new byte[1]));
		assertEquals("Transport is not started.", e.getMessage());
		s.start();
		started.add(s);
		// 300 bytes exceed the 200-byte packet buffer.
		assertThrows(TransportException.class, () -> s.sendMessage(new byte[300]));
		assertThrows(IllegalArgumentException.class, () -> s.sendMessage((byte[]) null));
		assertThrows(IllegalArgumentException.class, () -> s.sendMessage((Object) null));
		// A sender takes no listener, so both getter and setter are unsupported.
		assertThrows(UnsupportedOperationException.class, () -> s.getTransportListener());
		assertThrows(UnsupportedOperationException.class, () -> s.setTransportListener(new Recorder()));

		final UDPReceiverTransport r = new UDPReceiverTransport(config("A"));
		// A receiver rejects a listener that is not a MulticastTransportListener and does not
		// support an accept listener.
		assertThrows(IllegalArgumentException.class, () -> r.setTransportListener(new TransportListener() {
		}));
		assertThrows(UnsupportedOperationException.class, () -> r.setAcceptListener(null));
		Recorder listener = new Recorder();
		r.setTransportListener(listener);
		assertSame(listener, r.getTransportListener());
	}

	@Test
	void stopEndsReceiver() throws Throwable {
		UDPReceiverTransport r = receiver("Z", new Recorder());
		UDPSenderTransport s = sender("S");
		Thread thread = null;
		// The receiver thread is named after the transport name followed by "UDPReceiver" and is
		// found by scanning all live threads.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ZUDPReceiver"))
				thread = t;
		assertNotNull(thread);

		// Stopping closes both sockets and lets the receiver thread end within three seconds.
		r.stop();
		s.stop();
		thread.join(3000);
		assertFalse(thread.isAlive());
		assertEquals(LifeCycleStates.STOPPED, r.getState());
		assertEquals(LifeCycleStates.STOPPED, s.getState());
		assertTrue(r.getSocket().isClosed());
		assertTrue(s.getSocket().isClosed());
	}
}
