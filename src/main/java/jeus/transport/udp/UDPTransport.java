package jeus.transport.udp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;

import jeus.transport.LifeCycleSupport;
import jeus.transport.TransportListener;

/**
 * Base of the UDP multicast transports.
 * 
 * On start it opens a multicast socket on the port of its config, unless it already has one
 * (a transport replying to a sender shares the socket of the receiving transport).
 *
 */
public abstract class UDPTransport extends LifeCycleSupport {
	protected UDPTransportConfig config;
	protected MulticastSocket socket;
	protected InetAddress address;
	protected int port;

	public UDPTransport(UDPTransportConfig config) {
		this.config = config;
		this.address = config.getAddress();
		this.port = config.getPort();
	}

	public UDPTransportConfig getTransportConfig() {
		return config;
	}

	public MulticastSocket getSocket() {
		return socket;
	}

	@Override
	protected void doStart(Object... params) throws Throwable {
		MulticastSocket opened = null;
		if (socket == null) {
			opened = new MulticastSocket(port);
			if (config.getNetworkInterface() != null)
				opened.setNetworkInterface(config.getNetworkInterface());
			socket = opened;
		}

		try {
			startInternal();
		} catch (Throwable t) {
			if (opened != null) {
				opened.close();
				socket = null;
			}
			throw t;
		}
	}

	/**
	 * Called on start, once the socket is open.
	 */
	protected abstract void startInternal() throws IOException;

	/**
	 * A transport stops at once: nothing to prepare.
	 */
	@Override
	protected void doPreStop(Object... params) throws Throwable {
	}

	public abstract TransportListener getTransportListener();

	public abstract void setTransportListener(TransportListener listener);
}
