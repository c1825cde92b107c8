/*
 * Accepts TCP connections on one port across a set of local addresses, using one selector and a
 * non-blocking ServerSocketChannel per address, and passes each accepted socket to a
 * SocketListener. The constructor opens and binds every channel and registers it for OP_ACCEPT;
 * run then loops on select while isRunning holds, handling one selected key per pass. A run of
 * empty selects that come back too fast is treated as a broken selector and leads to
 * replaceSelector, which moves every channel to a new selector. The latch links run to
 * destroyInternal: run sets it to one on entry and counts it down on exit, so teardown waits for
 * the loop before closing channels and selector.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import jeus.io.SingleAcceptor;
import jeus.io.SocketListener;
import jeus.net.log.JeusMessage_Network;
import jeus.util.properties.JeusNetProperties;

public class NonBlockingChannelAcceptor extends SingleAcceptor {

	private final Set<ServerSocketChannel> serverSocketChannels;
	private final SocketListener socketListener;
	private Selector acceptSelector;
	/**
	 * Volatile because run replaces it while destroyInternal may await it from another thread.
	 */
	private volatile CountDownLatch latch;

	public NonBlockingChannelAcceptor(final int listenPort, final SocketListener socketListener, final int backlog, final Set<InetAddress> inetAddresses) throws IOException {
		this.serverSocketChannels = new HashSet<>();
		this.socketListener = socketListener;
		acceptSelector = Selector.open();
		// A zero-count latch lets destroyInternal, when reached from a failed constructor, pass
		// await without a running loop.
		latch = new CountDownLatch(0);
		try {
			for (InetAddress addr : inetAddresses) {
				ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
				serverSocketChannels.add(serverSocketChannel);
				serverSocketChannel.configureBlocking(false);
				initServerSocket(addr, listenPort, serverSocketChannel.socket(), backlog);
			}
		} catch (IOException e) {
			// a failed bind closes the selector and the channels opened so far
			destroyInternal();
			throw e;
		}
	}

	@Override
	protected void initServerSocket(InetAddress listenHost, int listenPort, ServerSocket socket, final int backlog) throws IOException {
			super.initServerSocket(listenHost, listenPort, socket, backlog);
			// Registration needs acceptSelector, which is why the constructor opens the selector
			// before binding any address.
			socket.getChannel().register(acceptSelector, SelectionKey.OP_ACCEPT);
			// Set for each address, so it ends up holding the host name of the last address bound.
			listenAddressString = listenHost.getHostName();
	}

	@Override public void run() {
		latch = new CountDownLatch(1);
		int zeroSelectedCount = 0;
		long lastResetTime = 0;
		try {
			while(isRunning()) {
				SocketChannel socketChannel = null;
				try {
					int nKeys = acceptSelector.select(JeusNetProperties.SELECT_TIMEOUT);
					Set<SelectionKey> selectedKeys = acceptSelector.selectedKeys();

					// selectedKeys is also tested because keys left from an earlier pass make
					// select return 0 while the set is not empty.
					if (nKeys == 0 && selectedKeys.isEmpty()) {
						if(zeroSelectedCount > JeusNetProperties.SELECT_WAKE_LIMIT) {
							// Example with a 1000 ms timeout and a limit of 10: eleven empty
							// wakeups within 10 s mean select returns early, so the selector is
							// replaced; if they took longer, only the counter is reset.
							if(System.currentTimeMillis() - lastResetTime < JeusNetProperties.SELECT_TIMEOUT * JeusNetProperties.SELECT_WAKE_LIMIT) {
								if(logger.isLoggable(JeusMessage_Network._8_LEVEL))
									logger.log(JeusMessage_Network._8_LEVEL, JeusMessage_Network._8, this);
								acceptorCorrupted();
							}
							zeroSelectedCount = 0;
						}

						if(zeroSelectedCount == 0) {
							lastResetTime = System.currentTimeMillis();
						}

						zeroSelectedCount++;
						continue;
					}
					zeroSelectedCount = 0;

					Iterator<SelectionKey> selectedKeyIterator = selectedKeys.iterator();

					// Only one key is handled per pass; any others stay selected and are taken on
					// the following passes, and if handling throws, this key also stays selected.
					SelectionKey selectedKey = selectedKeyIterator.next();
					if (selectedKey.isAcceptable()) {
						// A non-blocking accept returns null when no connection is pending.
						socketChannel = ((ServerSocketChannel)selectedKey.channel()).accept();
						// A connection accepted after a stop is closed instead of being handed to
						// the listener.
						if(!isRunning()) {
							if(socketChannel != null) {
								socketChannel.close();
							}
							break;
						}
	
						if(socketChannel != null) {
							// No long wait time on closing the socket.
							socketChannel.socket().setSoLinger(false, 0);
							if(logger.isLoggable(JeusMessage_Network._5_LEVEL)) {
								logger.log(JeusMessage_Network._5_LEVEL, JeusMessage_Network._5, socketChannel);
							}
								socketListener.onSocket(socketChannel.socket());
						}
	
						// Reported even when accept returned null.
						acceptSucceed();
					}
					selectedKeyIterator.remove();
				}
				catch(Throwable e) {
					// Covers a socket accepted before the listener or logging threw, so it is not
					// left open.
					if (socketChannel != null) {
						try {socketChannel.close();} catch(IOException ignore) {}
					}
					if(!isRunning()) {
						break;
					}
					if(logger.isLoggable(JeusMessage_Network._6_LEVEL))
						logger.log(JeusMessage_Network._6_LEVEL, JeusMessage_Network._6, this, e);
					// Interruption clears the thread's flag and ends the loop; every other error
					// goes to acceptFailed and the loop continues.
					if(e instanceof ClosedByInterruptException) {
						Thread.interrupted();
						break;
					}

					acceptFailed(e);
				}
			}
		}
		finally {
			// Releases destroyInternal, which waits on this latch before closing the channels.
			latch.countDown();
		}
	}

	@Override protected void destroyInternal() {
		// Wakes a thread blocked in select so it rechecks isRunning and leaves the loop.
		acceptSelector.wakeup();
		try {
			latch.await();
		} catch (InterruptedException ignore) {}

		for (ServerSocketChannel serverSocketChannel : serverSocketChannels) {
			try {serverSocketChannel.close(); } catch (IOException ignore) {}
		}

		try {acceptSelector.close();} catch (IOException ignore) {}
	}

	// acceptorCorrupted
	//  -> replaceSelector
	@Override protected void acceptorCorrupted() {
		replaceSelector();
	}

	/**
	 * Tries up to REPLACE_SELECTOR_TRY_LIMIT times, sleeping the interval times the attempt number
	 * between tries, so waits grow as 1x, 2x, 3x.
	 */
	private void replaceSelector() {
		int tryCount = 0;
		while (tryCount < JeusNetProperties.REPLACE_SELECTOR_TRY_LIMIT) {
			Selector newSelector = null;
			try {
				newSelector = Selector.open();
				Set<SelectionKey> keys = acceptSelector.keys();
				for (SelectionKey oldSelectionKey : keys) {
					if (oldSelectionKey.isValid()) {
						// Each channel's old key is cancelled before the channel is registered on
						// the new selector; registering a closed channel throws and triggers a
						// retry.
						oldSelectionKey.cancel();
					}
					oldSelectionKey.channel().register(newSelector, SelectionKey.OP_ACCEPT);
				}
			} catch (IOException e) {
				if (newSelector != null) {
					try {newSelector.close();} catch (IOException ignore) {}
				}
				if(logger.isLoggable(JeusMessage_Network._7_LEVEL)) {
					logger.log(JeusMessage_Network._7_LEVEL, JeusMessage_Network._7, this, tryCount + 1, e);
				}
				try {
					Thread.sleep(JeusNetProperties.REPLACE_SELECTOR_TRY_INTERVAL * (tryCount + 1));
				} catch (InterruptedException ignore) {}
				tryCount++;
				continue;
			}

			// The swap happens only after all channels were registered, so a failed attempt leaves
			// the old selector in use.
			Selector old = acceptSelector;
			acceptSelector = newSelector;
			try {
				old.close();
			} catch (Exception ignore) {
			}
			return;
		}

		if (logger.isLoggable(JeusMessage_Network._9_LEVEL))
			logger.log(JeusMessage_Network._9_LEVEL, JeusMessage_Network._9, this);

		// Replacing failed: count down the latch and stop this acceptor.
		latch.countDown();
		stop();
	}
}
