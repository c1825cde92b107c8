/*
 * Runs the SSL engine's delegated tasks and then resumes the handshake of the same SSL channel for
 * its stream handler. If anything fails, it logs the error, cancels any pending implicit read, and
 * closes both the channel and the handler.
 */
package jeus.io.impl.nio.handler;

import java.io.IOException;

import javax.net.ssl.SSLEngine;

import jeus.io.CloseReason;
import jeus.io.log.JeusMessage_IO;
import jeus.util.logging.JeusLogger;

class DelegatedSSLEngineTaskProcessor implements Runnable {

	private static final JeusLogger secureLogger = JeusLogger.getLogger("jeus.io.nio.secure");
	private final SSLSocketChannel sslSocketChannel;
	private final NIOStreamHandler nioStreamHandler;

	DelegatedSSLEngineTaskProcessor(SSLSocketChannel sslSocketChannel, NIOStreamHandler nioStreamHandler) {
		this.sslSocketChannel = sslSocketChannel;
		this.nioStreamHandler = nioStreamHandler;
	}

	@Override
	public void run() {
		try {
			SSLEngine sslEngine = sslSocketChannel.getSSLEngine();
			Runnable runnable;
			// The engine hands out its delegated tasks one at a time. The loop drains them until
			// getDelegatedTask returns null, so the handshake is resumed only after all of them
			// have run.
			while ((runnable = sslEngine.getDelegatedTask()) != null) {
				runnable.run();
			}

			// Resumes the handshake with no application buffers, passing only the handler.
			sslSocketChannel.doHandshake(null, null, 0, nioStreamHandler);
		} catch (Throwable t) {
			// Non-IO failures are wrapped so the read future and both close calls receive a single
			// IOException cause.
			IOException cause = (t instanceof IOException) ? (IOException) t : new IOException(t);

			if (secureLogger.isLoggable(JeusMessage_IO._11_LEVEL)) {
				secureLogger.log(JeusMessage_IO._11_LEVEL, JeusMessage_IO._11, sslSocketChannel, cause);
			}

			if (sslSocketChannel.implicitReadFuture != null) {
				sslSocketChannel.implicitReadFuture.cancel(cause);
			}

			sslSocketChannel.close(CloseReason.locallyClosed(cause));
			nioStreamHandler.close(cause);
		}
	}
}
