package jeus.io;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.handler.StreamHandler;

/**
 * Base of the selectors that drive stream handlers. A subclass runs its loop on selectorThread.
 */
public abstract class Selector {
	/**
	 * The selector handed to registered handlers; they call back through it.
	 */
	protected Selector interceptor = this;
	protected Thread selectorThread;
	/**
	 * Interest bits a handler may ask for.
	 */
	protected int eventFilter = SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT | SelectionKey.OP_ACCEPT;
	protected final AtomicInteger numOfSocket = new AtomicInteger();
	/**
	 * Users of this selector; destroySelector drops one and the last one destroys it.
	 */
	protected final AtomicInteger numOfUsage = new AtomicInteger(1);

	public boolean isRunningOnSelectorThread() {
		return Thread.currentThread() == selectorThread;
	}

	protected void increaseRegisteredSocketNum() {
		numOfSocket.incrementAndGet();
	}

	protected void decreaseRegisteredSocketNum() {
		numOfSocket.decrementAndGet();
	}

	public abstract void registerHandler(StreamHandler handler) throws IOException;

	public abstract void updateHandler(StreamHandler handler);

	public abstract void deregisterHandler(StreamHandler handler);

	public abstract void closeHandler(StreamHandler handler);

	public abstract void notifySelectorAboutPendingRead(StreamHandler handler);

	public abstract void removeStreamHandlerFromTimeoutCheckList(StreamHandler handler);

	public abstract void updateTimeoutOfStreamHandler(StreamHandler handler, long newTimeout);

	public abstract int getRegisteredSocketNum();

	public abstract boolean isAlive();

	public abstract void destroySelector();

	public abstract int getSelectorType();
}
