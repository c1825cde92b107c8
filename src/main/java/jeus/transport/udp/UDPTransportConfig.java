package jeus.transport.udp;

import java.net.InetAddress;
import java.net.NetworkInterface;

import jeus.util.pool.ManagedThreadPool;

/**
 * Settings of a UDP multicast transport
 *
 */
public class UDPTransportConfig {
	private final String name;
	private final InetAddress address;
	private final int port;
	private final int bufferSize;
	private final int receiverSize;
	private final ManagedThreadPool managedThreadPool;
	private final NetworkInterface networkInterface;

	/**
	 * @param name name of the transport, sent as the sender of its packets (at most 255 bytes)
	 * @param address multicast group address
	 * @param port multicast port
	 * @param bufferSize size of a packet
	 * @param receiverSize room for the receiver list of a packet (a name longer than it goes alone in its packet)
	 * @param managedThreadPool pool that processes received packets
	 * @param networkInterface interface to send and join on, or null for the system default
	 */
	public UDPTransportConfig(String name, InetAddress address, int port, int bufferSize, int receiverSize,
			ManagedThreadPool managedThreadPool, NetworkInterface networkInterface) {
		this.name = name;
		this.address = address;
		this.port = port;
		this.bufferSize = bufferSize;
		this.receiverSize = receiverSize;
		this.managedThreadPool = managedThreadPool;
		this.networkInterface = networkInterface;
	}

	public String getName() {
		return name;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getReceiverSize() {
		return receiverSize;
	}

	public ManagedThreadPool getManagedThreadPool() {
		return managedThreadPool;
	}

	public NetworkInterface getNetworkInterface() {
		return networkInterface;
	}
}
