package jeus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * Base of the acceptors that accept on one thread of their own. start runs run() on that thread
 * until stop. More than JeusNetProperties.ACCEPT_FAIL_LIMIT consecutive accept failures call
 * acceptorCorrupted, which stops the acceptor unless a subclass overrides it.
 */
public abstract class SingleAcceptor implements Runnable {
	protected static final JeusLogger logger = JeusLogger.getLogger("jeus.net");

	protected int listenPort;
	protected String listenAddressString;

	private volatile boolean running;
	private Thread acceptThread;
	private int acceptFailCount;

	/**
	 * Binds the server socket with SO_REUSEADDR; a null address binds every local address and
	 * port 0 a free port. The bound port is recorded in listenPort.
	 */
	protected void initServerSocket(InetAddress listenHost, int port, ServerSocket server, int backlog) throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(listenHost, port), backlog);
		listenPort = server.getLocalPort();
		listenAddressString = server.getInetAddress().getHostAddress();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Runs this acceptor on a new daemon thread named threadPrefix followed by the listen port.
	 */
	public synchronized void start(String threadPrefix) {
		if (running)
			return;
		running = true;
		acceptThread = new Thread(this, threadPrefix + "-" + listenPort);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * Ends the accept loop and calls destroyInternal. Called from another thread, it returns once
	 * the accept thread has ended.
	 */
	public void stop() {
		Thread thread;
		synchronized (this) {
			if (!running)
				return;
			running = false;
			thread = acceptThread;
			acceptThread = null;
		}
		destroyInternal();
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected void acceptSucceed() {
		acceptFailCount = 0;
	}

	/**
	 * Counts a failed accept. Failures after stop are not counted.
	 */
	protected void acceptFailed(Throwable cause) {
		if (!running)
			return;
		if (++acceptFailCount > JeusNetProperties.ACCEPT_FAIL_LIMIT) {
			acceptFailCount = 0;
			acceptorCorrupted();
		}
	}

	protected void acceptorCorrupted() {
		stop();
	}

	/**
	 * Releases what the accept loop uses so that run returns.
	 */
	protected abstract void destroyInternal();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + listenAddressString + ":" + listenPort + "]";
	}
}
