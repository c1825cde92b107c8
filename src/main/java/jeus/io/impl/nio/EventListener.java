package jeus.io.impl.nio;

import java.nio.channels.spi.AbstractSelectableChannel;

/**
 * Told of the readiness of a channel registered with an EventProvider. A callback that throws
 * gets onError and the channel is deregistered.
 */
public interface EventListener {
	void onConnect(AbstractSelectableChannel channel) throws Exception;

	void onRead(AbstractSelectableChannel channel) throws Exception;

	void onWrite(AbstractSelectableChannel channel) throws Exception;

	void onError(AbstractSelectableChannel channel, Throwable t);
}
