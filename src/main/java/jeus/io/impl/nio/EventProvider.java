/*
 * Declares the contract for an event source that NIO channels register with. Server channels are
 * paired with an accept listener, and other selectable channels with an event listener, interest
 * ops and an optional idle timeout. Interest ops and timeouts can be changed after registration,
 * and post-processing tasks can be queued. Registered channels and their listeners can be looked
 * up by remote address or by integer id.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

public interface EventProvider {
	public void register(ServerSocketChannel serverChannel, AcceptListener eventHandler) throws IOException;

	public void deregister(ServerSocketChannel serverChannel) throws IOException;

	public int register(AbstractSelectableChannel channel, EventListener eventListener, int interestOps) throws IOException;

	public int register(AbstractSelectableChannel channel, EventListener eventListener, int interestOps, long idleTimeout) throws IOException;
	
	public void deregister(AbstractSelectableChannel channel) throws IOException;

	public void updateInterestOps(AbstractSelectableChannel channel, int interestOps) throws IOException;

	public void updateIdleTimeout(AbstractSelectableChannel channel, long idleTimeout);

	public void stopIdleTimeoutProcess(AbstractSelectableChannel channel);
	
	public void registerPostProcessor(Runnable postProcessor) throws IOException;

	public SocketChannel getRegisteredChannel(SocketAddress remoteAddress);
	
	public EventListener getRegisteredAttachment(SocketAddress remoteAddress);
	
	public AbstractSelectableChannel getRegisteredChannel(int id);
	
	public EventListener getRegisteredAttachment(int id);
}
