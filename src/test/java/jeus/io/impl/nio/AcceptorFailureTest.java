/*
 * Runs the same reject-then-accept sequence against SocketAcceptor, NonBlockingChannelAcceptor and
 * ChannelAcceptorWithEventProvider. When the listener throws, the socket must be closed, and the
 * next connection must still reach the listener. The last test counts consecutive rejections
 * against JeusNetProperties.ACCEPT_FAIL_LIMIT and checks that one rejection past it calls
 * acceptorCorrupted once and swaps the accept selector.
 */
package jeus.io.impl.nio;

import static jeus.io.AcceptorTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.impl.blocking.SocketAcceptor;
import jeus.util.properties.JeusNetProperties;
import org.junit.jupiter.api.Test;

/** A listener that throws, and SingleAcceptor's consecutive-failure counting. */
class AcceptorFailureTest {
	@Test
	void socketAcceptorClosesRejectedSocket() throws Exception {
		Recorder r = new Recorder();
		int port = freePort();
		SocketAcceptor a = new SocketAcceptor(port, r, 50, loopback());
		a.start("sa-fail");
		try {
			rejectsOne(r, port);
			acceptsOne(r, port);
		} finally {
			a.stop();
		}
	}

	@Test
	void nonBlockingAcceptorClosesRejectedSocket() throws Exception {
		Recorder r = new Recorder();
		int port = freePort();
		NonBlockingChannelAcceptor a = new NonBlockingChannelAcceptor(port, r, 50, Collections.singleton(loopback()));
		a.start("nb-fail");
		try {
			rejectsOne(r, port);
			acceptsOne(r, port);
		} finally {
			a.stop();
		}
	}

	@Test
	void eventProviderAcceptorClosesRejectedSocket() throws Exception {
		NIOSelector selector = new NIOSelector("t", 50, 0);
		Recorder r = new Recorder();
		int port = freePort();
		ChannelAcceptorWithEventProvider a = new ChannelAcceptorWithEventProvider(selector, "127.0.0.1", port, r, 50);
		try {
			a.start("ep-fail");
			rejectsOne(r, port);
			acceptsOne(r, port);
		} finally {
			a.stop();
			// The test created this selector, so the test destroys it, after the acceptor has
			// stopped.
			selector.destroySelector();
		}
	}

	@Test
	void failuresPastLimitReplaceTheSelector() throws Exception {
		Recorder r = new Recorder();
		int port = freePort();
		AtomicInteger corrupted = new AtomicInteger();
		NonBlockingChannelAcceptor a = new NonBlockingChannelAcceptor(port, r, 50, Collections.singleton(loopback())) {
			@Override
			protected void acceptorCorrupted() {
				corrupted.incrementAndGet();
				super.acceptorCorrupted();
			}
		};
		// Reflection reads the private acceptSelector so the test can see it being replaced.
		Field field = NonBlockingChannelAcceptor.class.getDeclaredField("acceptSelector");
		field.setAccessible(true);
		Selector first = (Selector) field.get(a);
		int limit = JeusNetProperties.ACCEPT_FAIL_LIMIT;
		a.start("nb-corrupt");
		try {
			for (int i = 0; i < limit; i++)
				rejectsOne(r, port);
			// A delivered socket resets the count, so the next limit rejections only reach the
			// limit and must not call acceptorCorrupted.
			acceptsOne(r, port); // resets the count
			for (int i = 0; i < limit; i++)
				rejectsOne(r, port);
			assertEquals(0, corrupted.get());
			// With a limit of 3, for example: three rejections, an accept, three more rejections
			// gives no call, and this fourth in a row gives the one call. The wait loop allows up
			// to 100 × 20 ms for it.
			rejectsOne(r, port); // limit + 1 in a row
			for (int i = 0; i < 100 && corrupted.get() == 0; i++)
				Thread.sleep(20);
			assertEquals(1, corrupted.get());
			acceptsOne(r, port);
			// After the swap the old selector is closed, a different one is in the field, and the
			// acceptor keeps running and accepting.
			assertNotSame(first, field.get(a));
			assertFalse(first.isOpen());
			assertTrue(a.isRunning());
		} finally {
			a.stop();
		}
	}
}
