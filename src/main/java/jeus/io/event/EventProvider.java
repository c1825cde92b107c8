/*
 * Declares the selector-side event source. Server channels are registered with accept listeners,
 * and other channels with event listeners, interest ops and an optional idle timeout that can
 * later be changed or stopped. Because it extends IdleEventProvider, it also schedules
 * IdleTimeoutHolder callbacks. registerCustomEventListener returns an int. Later lookups and
 * deregistration take a pipe read descriptor, while fireEventTrigger takes a pipe write
 * descriptor, and its second form passes an int matching CustomEventListener.dataReceived.
 */
package jeus.io.event;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import jeus.io.impl.nio.AcceptListener;
import jeus.io.impl.nio.EventListener;

public interface EventProvider extends IdleEventProvider {
	/**
	 * Pipe packets are PIPE_PACKET_LENGTH bytes long and start with one of these two marker bytes.
	 */
	byte PIPE_MAGIC_WITHOUT_DATA = (byte) 'T';
	byte PIPE_MAGIC_WITH_DATA = (byte) 'E';
	int PIPE_PACKET_LENGTH = 9;

	void register(ServerSocketChannel serverChannel, AcceptListener listener) throws IOException;

	void deregister(ServerSocketChannel serverChannel) throws IOException;

	/**
	 * Returns an int for the registration; the overload with idleTimeout also starts idle tracking
	 * for the channel.
	 */
	int register(AbstractSelectableChannel channel, EventListener listener, int interestOps) throws IOException;

	int register(AbstractSelectableChannel channel, EventListener listener, int interestOps, long idleTimeout) throws IOException;

	void deregister(AbstractSelectableChannel channel) throws IOException;

	void updateInterestOps(AbstractSelectableChannel channel, int interestOps);

	void updateIdleTimeout(AbstractSelectableChannel channel, long idleTimeout);

	void stopIdleTimeoutProcess(AbstractSelectableChannel channel);

	void registerPostProcessor(Runnable command);

	void deregisterPostProcessor(Runnable command);

	SocketChannel getRegisteredChannel(SocketAddress key);

	EventListener getRegisteredAttachment(SocketAddress key);

	AbstractSelectableChannel getRegisteredChannel(int pipeReadFd);

	EventListener getRegisteredAttachment(int pipeReadFd);

	int registerCustomEventListener(CustomEventListener cel);

	void deregisterCustomEventListener(int pipeReadFd);

	void fireEventTrigger(int pipeWriteFd);

	void fireEventTrigger(int pipeWriteFd, int data);
}
