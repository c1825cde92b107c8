package jeus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.HashMap;
import java.util.Map;

import jeus.util.logging.JeusLogger;

/**
 * Base of the acceptors that leave accepting to someone else: bind opens a non-blocking server
 * channel on each address of the listen host, and the subclass decides who accepts on them.
 */
public abstract class Acceptor {
	protected static final JeusLogger logger = JeusLogger.getLogger("jeus.net");

	private final String listenHost;
	private final int listenPort;
	private final int backlog;
	private final InetAddress[] listenAddresses;
	protected final Map<InetAddress, ServerSocketChannel> serverSocketChannels = new HashMap<>();
	protected final SocketListener socketListener;

	/**
	 * Resolves listenHost here, so an unknown host fails at construction.
	 */
	protected Acceptor(String listenHost, int listenPort, int backlog, SocketListener socketListener) throws IOException {
		this.listenHost = listenHost;
		this.listenPort = listenPort;
		this.backlog = backlog;
		this.socketListener = socketListener;
		this.listenAddresses = InetAddress.getAllByName(listenHost);
	}

	/**
	 * Opens, configures non-blocking and binds (SO_REUSEADDR) one server channel per listen
	 * address into serverSocketChannels. A channel that fails to bind is closed and the failure
	 * thrown; channels bound before it stay in the map for stop to close.
	 */
	protected void bind() throws IOException {
		for (InetAddress address : listenAddresses) {
			ServerSocketChannel channel = ServerSocketChannel.open();
			try {
				channel.configureBlocking(false);
				channel.socket().setReuseAddress(true);
				channel.socket().bind(new InetSocketAddress(address, listenPort), backlog);
			} catch (IOException e) {
				channel.close();
				throw e;
			}
			serverSocketChannels.put(address, channel);
		}
	}

	public abstract void start(String threadPrefix) throws IOException;

	public abstract void stop();

	protected abstract void destroyInternal();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + listenHost + ":" + listenPort + "]";
	}
}
