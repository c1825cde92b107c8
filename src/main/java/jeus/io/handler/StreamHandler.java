package jeus.io.handler;

import java.io.IOException;
import java.net.Socket;

import jeus.io.Selector;
import jeus.io.impl.nio.IdleTimeoutHolder;
import jeus.io.impl.nio.IdleTimeoutListener;

/**
 * One connection driven by a selector. Its idle time is kept as an IdleTimeoutHolder, so the
 * selector can time it out.
 */
public abstract class StreamHandler extends IdleTimeoutHolder {
	private volatile Selector selector;
	private volatile boolean registered;

	protected StreamHandler(IdleTimeoutListener listener) {
		super(listener);
		access();
	}

	public abstract Socket getSocket();

	public void setLastReadTime() {
		access();
	}

	public Selector getSelector() {
		return selector;
	}

	public void setSelector(Selector selector) {
		this.selector = selector;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public abstract boolean isClosed();

	public abstract void close(IOException cause);

	public abstract StreamHandlerListener getListener();

	public abstract TimeoutAction getTimeoutAction();

	public void write(Object message) throws IOException {
		write(message, null);
	}

	/**
	 * A non-null header makes the message arrive as a Message carrying it.
	 */
	public abstract void write(Object message, byte[] header) throws IOException;
}
