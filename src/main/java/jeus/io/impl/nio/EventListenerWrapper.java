package jeus.io.impl.nio;

import java.nio.channels.spi.AbstractSelectableChannel;

/**
 * The attachment of a channel registered with a listener; it carries the channel's idle timeout.
 */
class EventListenerWrapper extends IdleTimeoutHolder {
	private final AbstractSelectableChannel channel;
	private final EventListener eventListener;

	EventListenerWrapper(AbstractSelectableChannel channel, EventListener eventListener, long idleTimeout) {
		super(eventListener instanceof IdleTimeoutListener ? (IdleTimeoutListener) eventListener : null);
		this.channel = channel;
		this.eventListener = eventListener;
		setIdleTimeout(idleTimeout);
	}

	EventListener getEventListener() {
		return eventListener;
	}

	@Override
	public void callback() {
		if (listener != null) {
			listener.onIdleTimeout(channel);
		}
	}
}
