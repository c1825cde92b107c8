/*
 * Tests how NIOSelector dispatches channel events to listeners. It covers connect, read and write
 * callbacks, errors thrown by callbacks, registration ids and lookups by address, idle timeouts,
 * accept listeners, post processors, selector replacement, stream-handler timeouts, custom events
 * and IdleTimeoutHandler ordering. Each test gets a selector built with ("t", 20, 100) and a
 * loopback server channel. Every channel it opens goes into opened and is closed after the
 * selector is destroyed. Rec turns callbacks into words on a queue, so a test can check their
 * order.
 */
package jeus.io.impl.nio;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.*;

import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.Loopback;

class NIOSelectorEventTest {
	NIOSelector sel;
	ServerSocketChannel server;
	SocketAddress addr;
	/**
	 * A concurrent queue, because accept callbacks add to it from the selector thread.
	 */
	final Queue<Closeable> opened = new ConcurrentLinkedQueue<>();

	/** Records callbacks as words; the one named by failOn throws. */
	static class Rec implements EventListener {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		/**
		 * volatile so that a value set on the test thread is seen by the selector thread running
		 * the callback.
		 */
		volatile String failOn;

		void event(String e) throws IOException {
			events.add(e);
			if (e.equals(failOn))
				throw new IOException(e);
		}

		public void onConnect(AbstractSelectableChannel c) throws Exception { event("connect"); }
		public void onRead(AbstractSelectableChannel c) throws Exception {
			((ReadableByteChannel) c).read(ByteBuffer.allocate(64));
			event("read");
		}
		public void onWrite(AbstractSelectableChannel c) throws Exception { event("write"); }
		/**
		 * Records the exception message, so an IOException thrown by event shows up as "error:"
		 * followed by the callback's word.
		 */
		public void onError(AbstractSelectableChannel c, Throwable t) { events.add("error:" + t.getMessage()); }
	}

	static class IdleRec extends Rec implements IdleTimeoutListener {
		final BlockingQueue<Long> idle = new LinkedBlockingQueue<>();

		public void onIdleTimeout(AbstractSelectableChannel c) { idle.add(System.currentTimeMillis()); }
	}

	@BeforeEach
	void open() throws IOException {
		sel = new NIOSelector("t", 20, 100);
		server = keep(ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0)));
		addr = server.getLocalAddress();
	}

	@AfterEach
	void close() throws IOException {
		sel.destroySelector();
		for (Closeable c : opened)
			c.close();
	}

	<T extends Closeable> T keep(T c) {
		opened.add(c);
		return c;
	}

	/** non-blocking [connecting side, accepted side] */
	SocketChannel[] pair() throws IOException {
		// connect and accept run blocking; both ends are switched to non-blocking only afterwards,
		// as registration needs.
		SocketChannel c = keep(SocketChannel.open(addr)), a = keep(server.accept());
		c.configureBlocking(false);
		a.configureBlocking(false);
		return new SocketChannel[] {c, a};
	}

	Pipe pipe() throws IOException {
		Pipe p = Pipe.open();
		keep(p.sink());
		keep(p.source()).configureBlocking(false);
		return p;
	}

	static <T> T poll(BlockingQueue<T> q) throws InterruptedException {
		return q.poll(2, SECONDS);
	}

	static void await(BooleanSupplier c) throws InterruptedException {
		// Checks every 5 ms and fails once two seconds have passed.
		for (long end = System.currentTimeMillis() + 2000; !c.getAsBoolean(); Thread.sleep(5))
			assertTrue(System.currentTimeMillis() < end, "condition not reached");
	}

	@Test
	void channelListener() throws Exception {
		SocketChannel ch = keep(SocketChannel.open());
		ch.configureBlocking(false);
		// false means the connection is still pending, so registering for OP_CONNECT is what
		// completes it.
		assertFalse(ch.connect(addr));
		Rec rec = new Rec();
		sel.register(ch, rec, SelectionKey.OP_CONNECT);
		SocketChannel peer = keep(server.accept());
		assertEquals("connect", poll(rec.events));
		// Once connected, the channel and its listener can be looked up by remote address.
		assertSame(ch, sel.getRegisteredChannel(addr));
		assertSame(rec, sel.getRegisteredAttachment(addr));
		sel.updateInterestOps(ch, SelectionKey.OP_READ);
		peer.write(ByteBuffer.wrap(new byte[] {1}));
		assertEquals("read", poll(rec.events));
		rec.failOn = "write";
		sel.updateInterestOps(ch, SelectionKey.OP_WRITE);
		assertEquals("write", poll(rec.events));
		// A throwing onWrite is followed by onError carrying that exception. The channel then
		// leaves the selector: the address lookup returns null and no further events arrive.
		assertEquals("error:write", poll(rec.events));
		await(() -> !ch.isRegistered());
		assertNull(sel.getRegisteredChannel(addr));
		assertNull(rec.events.poll(50, MILLISECONDS));

		Pipe p1 = pipe(), p2 = pipe();
		Rec rec2 = new Rec();
		// The two pipes get ids 1 and 2. Lookups by id resolve only once the selector thread has
		// handled the registrations, hence the await.
		assertEquals(1, sel.register(p1.source(), rec, SelectionKey.OP_READ));
		assertEquals(2, sel.register(p2.source(), rec2, SelectionKey.OP_READ));
		await(() -> sel.getRegisteredChannel(1) == p1.source() && sel.getRegisteredChannel(2) == p2.source());
		assertSame(rec2, sel.getRegisteredAttachment(2));
		// Deregistering p2 clears id 2 and leaves id 1 with its listener.
		sel.deregister(p2.source());
		await(() -> sel.getRegisteredChannel(2) == null);
		assertSame(rec, sel.getRegisteredAttachment(1));
	}

	@Test
	void channelIdleTimeout() throws Exception {
		// With a 40 ms idle time, pair[0]'s IdleTimeoutListener gets onIdleTimeout about every 40
		// ms; pair[1]'s plain Rec has no such callback. Raising the time to 150 ms widens the gap,
		// and stopIdleTimeoutProcess ends the calls. The lower bounds of 35 and 145 allow 5 ms of
		// timer slack.
		SocketChannel[] pair = pair();
		IdleRec idle = new IdleRec();
		Rec plain = new Rec();
		long t0 = System.currentTimeMillis();
		sel.register(pair[0], idle, SelectionKey.OP_READ, 40);
		sel.register(pair[1], plain, SelectionKey.OP_READ, 40);
		sel.updateIdleTimeout(pair[1], 40);
		long first = poll(idle.idle), second = poll(idle.idle);
		assertTrue(first - t0 >= 40 && second - first >= 35, first - t0 + " " + (second - first));
		sel.updateIdleTimeout(pair[0], 150);
		long third = poll(idle.idle);
		assertTrue(third - second >= 145, "" + (third - second));
		sel.stopIdleTimeoutProcess(pair[0]);
		assertNull(idle.idle.poll(250, MILLISECONDS));
		// Idle timeouts cause no read, write or error callbacks on either listener.
		assertTrue(plain.events.isEmpty() && idle.events.isEmpty());
	}

	@Test
	void channelListenerWithoutKeepAlive() throws Exception {
		// The selector from open is replaced by one whose last constructor argument is 0; reads
		// must still reach channel listeners.
		sel.destroySelector();
		sel = new NIOSelector("t", 20, 0);
		BlockingQueue<Byte> read = new LinkedBlockingQueue<>();
		Rec rec = new Rec() {
			public void onRead(AbstractSelectableChannel c) throws Exception {
				ByteBuffer b = ByteBuffer.allocate(8);
				((ReadableByteChannel) c).read(b);
				read.add(b.get(0));
			}
		};
		server.configureBlocking(false);
		// For each channel accepted on the non-blocking server, this listener registers the
		// channel for reads on the same selector; an IOException is rethrown unchecked.
		sel.register(server, (s, c) -> {
			try {
				c.configureBlocking(false);
				sel.register(keep(c), rec, SelectionKey.OP_READ);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// The client writes byte 9 right after connecting, and the read must arrive through the
		// listener registered from inside the accept callback.
		keep(SocketChannel.open(addr)).write(ByteBuffer.wrap(new byte[] {9}));
		assertEquals(Byte.valueOf((byte) 9), poll(read));
	}

	@Test
	void acceptListener() throws Exception {
		BlockingQueue<SocketChannel> accepted = new LinkedBlockingQueue<>();
		server.configureBlocking(false);
		sel.register(server, (s, c) -> accepted.add(keep(c)));
		SocketChannel c1 = keep(SocketChannel.open(addr));
		assertEquals(c1.getLocalAddress(), poll(accepted).getRemoteAddress());
		// After deregistration a new connection goes unseen, and the listener gets nothing for 100
		// ms.
		sel.deregister(server);
		await(() -> !server.isRegistered());
		keep(SocketChannel.open(addr));
		assertNull(accepted.poll(100, MILLISECONDS));
	}

	@Test
	void postProcessorRunsAfterEachRound() throws Exception {
		Pipe p = pipe();
		Rec rec = new Rec();
		sel.register(p.source(), rec, SelectionKey.OP_READ);
		// The post processor runs after every select round, empty ones included. The first "post"
		// comes before any data; after the write, any number of posts may precede "read", and
		// another must follow it.
		sel.registerPostProcessor(() -> rec.events.add("post"));
		assertEquals("post", poll(rec.events));
		p.sink().write(ByteBuffer.wrap(new byte[] {1}));
		String e;
		while (!"read".equals(e = poll(rec.events)))
			assertEquals("post", e);
		assertEquals("post", poll(rec.events));
	}

	/**
	 * Applies HashMap's spreading of hashCode to a 16-bucket table, the default size, to predict
	 * the order entries are iterated in.
	 */
	static int bucket(Object o) {
		int h = o.hashCode();
		return (h ^ h >>> 16) & 15;
	}

	@Test
	void failingTaskLeavesTheOthersOfItsRound() throws Exception {
		Pipe bad = pipe(), good = pipe();
		Rec rec = new Rec();
		int id = sel.register(bad.source(), rec, SelectionKey.OP_READ);
		await(() -> sel.getRegisteredChannel(id) != null);
		// a round's tasks run in HashMap order, bucket by bucket: the failing one goes first
		while (bucket(good.source()) < bucket(bad.source()))
			good = pipe();
		CountDownLatch entered = new CountDownLatch(1), gate = new CountDownLatch(1);
		// The post processor blocks the selector thread at gate.await, so the next two changes
		// queue up and are handled in one round once the gate opens.
		sel.registerPostProcessor(() -> {
			entered.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		entered.await();
		// OP_WRITE is not valid for a pipe source, so this task fails; good's read from the same
		// round must still arrive.
		sel.updateInterestOps(bad.source(), SelectionKey.OP_WRITE); // not an operation of a pipe source
		sel.register(good.source(), rec, SelectionKey.OP_READ);
		good.sink().write(ByteBuffer.wrap(new byte[] {1}));
		gate.countDown();
		assertEquals("read", poll(rec.events));
	}

	@Test
	void replacedSelectorKeepsTheChannels() throws Exception {
		Pipe p = pipe();
		Rec rec = new Rec();
		int id = sel.register(p.source(), rec, SelectionKey.OP_READ);
		await(() -> sel.getRegisteredChannel(id) != null);
		Field field = NIOSelector.class.getDeclaredField("selector");
		field.setAccessible(true);
		// Reflection reads the private selector field so the test can tell when it has been
		// replaced.
		Selector old = (Selector) field.get(sel);
		// empty wakeups past the limits make the selector replace itself
		for (long end = System.currentTimeMillis() + 5000; field.get(sel) == old && System.currentTimeMillis() < end; )
			old.wakeup();
		assertNotSame(old, field.get(sel));
		// The pipe registered on the old selector still delivers reads through the new one.
		p.sink().write(ByteBuffer.wrap(new byte[] {1}));
		assertEquals("read", poll(rec.events));
	}

	@Test
	void streamHandlers() throws Exception {
		BlockingQueue<Long> runs = new LinkedBlockingQueue<>();
		ContentHandlerCreator timed = new ContentHandlerCreator() {
			@Override
			public TimeoutAction createTimeoutAction() {
				// This TimeoutAction records when h's timeout fires.
				return h -> runs.add(System.currentTimeMillis());
			}
		};
		SocketChannel[] pair = pair();
		Loopback.Recorder rec = new Loopback.Recorder();
		NIOStreamHandler h = new NIOStreamHandler(new JeusSocketChannel(pair[0].socket()), timed, rec);
		NIOStreamHandler h2 = new NIOStreamHandler(new JeusSocketChannel(pair[1].socket()), new ContentHandlerCreator(), rec);
		long t0 = System.currentTimeMillis();
		sel.registerHandler(h);
		sel.registerHandler(h2);
		long run1 = poll(runs);
		// The first timeout run comes at least 100 ms after registration. After the update the gap
		// is at least 200 ms less slack, and after removal none comes within 300 ms.
		assertTrue(run1 - t0 >= 100, "" + (run1 - t0));
		sel.updateTimeoutOfStreamHandler(h, 200);
		long run2 = poll(runs);
		assertTrue(run2 - run1 >= 190, "" + (run2 - run1));
		sel.removeStreamHandlerFromTimeoutCheckList(h);
		assertNull(runs.poll(300, MILLISECONDS));

		BlockingQueue<Thread> custom = new LinkedBlockingQueue<>();
		// Custom event 7 must reach the listener on the selector's thread, which is named
		// sel.toString().
		h.setCustomEventListener(n -> {
			if (n == 7)
				custom.add(Thread.currentThread());
		});
		sel.notifySelectorAboutCustomEvent(h, 7);
		Thread selectorThread = poll(custom);
		assertEquals(sel.toString(), selectorThread.getName());

		// Destroying the selector ends its thread and closes both handlers with "Selector
		// destroyed"; the shared Loopback.Recorder gets one error per handler.
		sel.destroySelector();
		selectorThread.join(2000);
		assertFalse(selectorThread.isAlive());
		assertEquals("Selector destroyed", h.getCloseCause().getMessage());
		assertEquals("Selector destroyed", h2.getCloseCause().getMessage());
		assertEquals(2, rec.errors.size());
	}

	@Test
	void idleTimeoutHandlerRules() {
		// This is the same case as in EventDrivenScheduledExecutorTest, but it uses add and sets
		// the last check 50 ms in the past instead of sleeping. b and c (20 ms) fire before a (30
		// ms), tied holders fire in insertion order, and d's access restarts its 40 ms.
		List<IdleTimeoutHolder> fired = new ArrayList<>();
		IdleTimeoutHandler handler = new IdleTimeoutHandler(10);
		long[] timeouts = {30, 20, 20, 40}; // a; b and c tied; d accessed
		IdleTimeoutHolder[] hs = new IdleTimeoutHolder[4];
		long past = System.currentTimeMillis() - 50;
		for (int i = 0; i < 4; i++) {
			hs[i] = new IdleTimeoutHolder(null) {
				public void callback() { fired.add(this); }
			};
			hs[i].setIdleTimeout(timeouts[i]);
			hs[i].setLastCheckedTime(past);
			handler.add(hs[i]);
		}
		hs[3].access();
		assertEquals(10, handler.handleAndGetNextTimeout());
		assertEquals(Arrays.asList(hs[1], hs[2], hs[0]), fired);
	}
}
