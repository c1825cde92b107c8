package jeus.io.impl.nio;

import java.nio.channels.spi.AbstractSelectableChannel;

/**
 * An EventListener that also implements this is told when its channel has been idle for the
 * idle timeout it was registered with.
 */
public interface IdleTimeoutListener {
	void onIdleTimeout(AbstractSelectableChannel channel);
}
