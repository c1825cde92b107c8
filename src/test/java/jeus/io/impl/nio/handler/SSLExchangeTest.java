package jeus.io.impl.nio.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLExchangeTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void key() throws Exception {
		TlsPair.makeKey(dir);
	}

	@Test
	void messagesCrossBothWaysAfterTheHandshake() throws Exception {
		try (TlsPair p = new TlsPair()) {
			NIOStreamHandler server = p.register(p.handler(p.accepted.socket(), false, p.serverRec));
			NIOStreamHandler client = p.register(p.handler(p.client.socket(), true, p.clientRec));
			TlsPair.await(() -> server.getChannel().isHandShakeCompleted() && client.getChannel().isHandShakeCompleted());

			client.write(Arrays.asList("from", "client"));
			client.write(new byte[] {1, 2, 3});
			server.write(Arrays.asList("from", "server"));
			server.write(new byte[] {4, 5});
			assertEquals(Arrays.asList("from", "client"), p.serverRec.next());
			assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) p.serverRec.next());
			assertEquals(Arrays.asList("from", "server"), p.clientRec.next());
			assertArrayEquals(new byte[] {4, 5}, (byte[]) p.clientRec.next());

			byte[] big = new byte[40000];
			new Random(6).nextBytes(big);
			client.write(big);
			server.write(big);
			assertArrayEquals(big, (byte[]) p.serverRec.next());
			assertArrayEquals(big, (byte[]) p.clientRec.next());
			assertTrue(p.serverRec.errors.isEmpty() && p.clientRec.errors.isEmpty());
		}
	}
}
