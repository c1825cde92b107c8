/*
 * Starts a NonBlockingChannelAcceptor on a free loopback port and runs the shared acceptance check
 * from AcceptorTestSupport against it. It then stops the acceptor and checks that it reports not
 * running, that its thread named "nb-test" is gone and that the port refuses connections.
 */
package jeus.io.impl.nio;

import static jeus.io.AcceptorTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class NonBlockingChannelAcceptorTest {
	@Test
	void acceptsUntilStopped() throws Exception {
		Recorder r = new Recorder();
		int port = freePort();
		NonBlockingChannelAcceptor a = new NonBlockingChannelAcceptor(port, r, 50, Collections.singleton(loopback()));
		a.start("nb-test");
		try {
			acceptsThree(r, port);
		} finally {
			// Stopping in finally means a failing check still stops the acceptor before the
			// exception leaves the test.
			a.stop();
		}
		assertFalse(a.isRunning());
		assertFalse(threadAlive("nb-test"));
		assertRefused(port);
	}
}
