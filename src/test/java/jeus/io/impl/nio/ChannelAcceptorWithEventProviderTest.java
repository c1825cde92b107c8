/*
 * Starts a ChannelAcceptorWithEventProvider on an NIOSelector and checks that three clients reach
 * the listener, then that stop closes the port. The selector is destroyed last.
 */
package jeus.io.impl.nio;

import static jeus.io.AcceptorTestSupport.*;

import org.junit.jupiter.api.Test;

class ChannelAcceptorWithEventProviderTest {
	@Test
	void acceptsUntilStopped() throws Exception {
		NIOSelector selector = new NIOSelector("t", 50, 0);
		try {
			Recorder r = new Recorder();
			int port = freePort();
			ChannelAcceptorWithEventProvider a = new ChannelAcceptorWithEventProvider(selector, "127.0.0.1", port, r, 50);
			a.start("ep-test");
			try {
				acceptsThree(r, port);
			} finally {
				a.stop();
			}
			assertRefused(port);
		} finally {
			selector.destroySelector();
		}
	}
}
