/*
 * Starts a blocking SocketAcceptor on loopback and checks that three clients reach its listener.
 * Then it checks that stop clears isRunning, ends the "sa-test" thread and closes the port.
 */
package jeus.io.impl.blocking;

import static jeus.io.AcceptorTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SocketAcceptorTest {
	@Test
	void acceptsUntilStopped() throws Exception {
		Recorder r = new Recorder();
		int port = freePort();
		SocketAcceptor a = new SocketAcceptor(port, r, 50, loopback());
		a.start("sa-test");
		assertTrue(a.isRunning());
		try {
			acceptsThree(r, port);
		} finally {
			a.stop();
		}
		assertFalse(a.isRunning());
		assertFalse(threadAlive("sa-test"));
		assertRefused(port);
	}
}
