/*
 * Tests EventDrivenScheduledExecutor running on an NIOSelector that is created fresh for each test
 * and destroyed after it. The checks cover one-shot and fixed-rate scheduling, cancellation, a
 * periodic task that throws, pushing back a ResettableScheduleTask, and the order in which
 * IdleTimeoutHandler reports expired holders.
 */
package jeus.io.event;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

import org.junit.jupiter.api.*;

import jeus.io.impl.nio.NIOSelector;

class EventDrivenScheduledExecutorTest {
	NIOSelector sel;
	EventDrivenScheduledExecutor ex;

	@BeforeEach
	void open() throws IOException {
		sel = new NIOSelector("t", 20, 100);
		ex = new EventDrivenScheduledExecutor(sel);
	}

	@AfterEach
	void close() {
		sel.destroySelector();
	}

	@Test
	void scheduledTasks() throws Exception {
		AtomicBoolean cancelled = new AtomicBoolean();
		// This task is cancelled at once; the assertFalse more than 130 ms later shows it never
		// ran.
		ex.schedule(() -> { cancelled.set(true); }, 60, MILLISECONDS).cancel(false);

		BlockingQueue<String> ran = new LinkedBlockingQueue<>();
		long t0 = System.currentTimeMillis();
		ex.schedule(() -> { ran.add(Thread.currentThread().getName()); }, 50, MILLISECONDS);
		// The thread name matches sel.toString(), which shows that tasks run on the selector's own
		// thread.
		assertEquals(sel.toString(), ran.poll(2, SECONDS));
		assertTrue(System.currentTimeMillis() - t0 >= 50);
		// A one-shot task runs only once, so nothing more arrives in the next 80 ms.
		assertNull(ran.poll(80, MILLISECONDS));
		assertFalse(cancelled.get());

		assertEquals("v", ex.schedule(() -> "v", 10, MILLISECONDS).get(2, SECONDS));

		AtomicInteger n = new AtomicInteger();
		ScheduledFuture<?> f = ex.scheduleAtFixedRate(n::incrementAndGet, 10, 20, MILLISECONDS);
		for (long end = System.currentTimeMillis() + 2000; n.get() < 3 && System.currentTimeMillis() < end; )
			Thread.sleep(5);
		assertTrue(n.get() >= 3);
		assertTrue(f.cancel(false));
		// The 40 ms wait lets any run already under way finish before the count is taken; the
		// following 80 ms, four 20 ms periods, must add nothing.
		Thread.sleep(40);
		int count = n.get();
		Thread.sleep(80);
		assertEquals(count, n.get());
		// a periodic task that throws is not scheduled again
		ScheduledFuture<?> failing = ex.scheduleAtFixedRate(() -> { throw new IllegalStateException(); }, 10, 20, MILLISECONDS);
		assertThrows(ExecutionException.class, () -> failing.get(2, SECONDS));
		Thread.sleep(80);
		// The failed task is not rescheduled, so its delay keeps falling: after the 80 ms wait it
		// is more than 40 ms overdue.
		assertTrue(failing.getDelay(MILLISECONDS) < -40);

		BlockingQueue<Long> resetRan = new LinkedBlockingQueue<>();
		ResettableScheduleTask task = new ResettableScheduleTask() {
			public void run() { resetRan.add(System.currentTimeMillis()); }
		};
		long t1 = System.currentTimeMillis();
		ex.schedule(task, 30, MILLISECONDS);
		// resetDelay moves the run from 30 ms to 150 ms, so the run seen must come at least 150 ms
		// after t1.
		task.resetDelay(150, MILLISECONDS);
		long at = resetRan.poll(2, SECONDS);
		assertTrue(at - t1 >= 150, "" + (at - t1));

		assertThrows(IllegalArgumentException.class, () -> ex.scheduleAtFixedRate(n::incrementAndGet, 10, 0, MILLISECONDS));
	}

	@Test
	void delayOfNewTaskCountsFromScheduling() throws Exception {
		BlockingQueue<Long> delay = new LinkedBlockingQueue<>();
		// The inner task is scheduled from the selector thread and its delay is read at once; it
		// must lie in (0, 500], so the 500 ms counts from that call.
		ex.schedule(() -> { delay.add(ex.schedule(() -> {}, 500, MILLISECONDS).getDelay(MILLISECONDS)); }, 10, MILLISECONDS);
		long d = delay.poll(2, SECONDS);
		assertTrue(d > 0 && d <= 500, "" + d);
	}

	static class H extends IdleTimeoutHolder {
		final List<H> fired;

		H(List<H> fired, long timeout) {
			this.fired = fired;
			setIdleTimeout(timeout);
		}

		public void callback() { fired.add(this); }
	}

	@Test
	void idleTimeoutHandlerRules() throws Exception {
		// All four holders were last checked at t0 and 50 ms pass. b and c (20 ms) and a (30 ms)
		// have expired; d's access restarts its 40 ms. Holders fire shortest timeout first, and
		// ties fire in registration order, so the order is b, c, a. The return value is 10, the
		// value passed to the constructor.
		List<H> fired = new ArrayList<>();
		IdleTimeoutHandler handler = new IdleTimeoutHandler(10);
		// a; b and c tied; d accessed
		H a = new H(fired, 30), b = new H(fired, 20), c = new H(fired, 20), d = new H(fired, 40);
		long t0 = System.currentTimeMillis();
		for (H h : new H[] {a, b, c, d}) {
			h.setLastCheckedTime(t0);
			handler.register(h);
		}
		Thread.sleep(50);
		d.access();
		assertEquals(10, handler.handleAndGetNextTimeout());
		assertEquals(Arrays.asList(b, c, a), fired);
	}
}
