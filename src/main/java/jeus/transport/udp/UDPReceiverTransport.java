package jeus.transport.udp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.SocketException;

import jeus.net.SockPassConstants;
import jeus.transport.MulticastTransportListener;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportListener;
import jeus.transport.TransportServer;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.Work;

/**
 * UDP multicast transport (receiving)
 * 
 *
 */
public class UDPReceiverTransport extends UDPTransport implements Work, TransportServer {
	/**
	 * Transport listener for controlling application layer
	 */
	private MulticastTransportListener listener;
	
	/**
	 * Thread pool that processes the received packets.
	 */
	private ManagedThreadPool managedThreadPool;

	public UDPReceiverTransport(UDPTransportConfig config) {
		super(config);
	}

	@Override
	protected void startInternal() throws IOException {

		socket.joinGroup(address);
		this.managedThreadPool = config.getManagedThreadPool();

		Thread thread = new Thread(null, this, config.getName() + "UDPReceiver");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	protected void doStop(Object[] params) throws Throwable {
		if (socket != null && !socket.isClosed()) {
			if (address != null)
				socket.leaveGroup(address);

			socket.close();
		}
	}

	@Override
	public void run() {
		try{
		while (!socket.isClosed()) {
			
			// receive packet 
			byte[] buffer = new byte[config.getBufferSize()];
			
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			
			// check magic and sender info
			if (checkMagic(buffer)) {
		
				String sender = extractSender(buffer);
				
				if (sender == null) {
				
					if (listener != null) {
						listener.onException(this, new TransportException("Sender is required"));
					}
					
					continue;
				}

				// own packet came back, ignore it
				if (sender.equals(config.getName())) {

					continue;
				}
					
				// check receiver info
				int messageOffset = checkReceiver(buffer);
														
				// check listener
				if (messageOffset > 0 && listener != null) {
					
					// process the packet on the thread pool
					PacketProcessor processor = new PacketProcessor(new UDPSenderTransport(this, sender), packet, messageOffset);
					managedThreadPool.execute(processor);
				}
			}
		}
		}
		catch (SocketException e) {
			
			if (!isStopped() && listener != null) {
				
				listener.onException(this, e);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onException(this, new TransportException(t));
			}
		}
		
		finally {
			// stop resources
			if (!isStopped()) {
                try {
                    stop();
                } catch (Throwable t) { if(listener != null) { listener.onException(this, new TransportException(t)); } }
            }
		}
	}
	
	/**
	 * 
	 * Check the magic number
	 * 
	 * @param buffer
	 * @return true if match
	 */
	private boolean checkMagic(byte[] buffer) {
		
		if (buffer.length < SockPassConstants.MAGIC.length)
			return false;
		
		for(int i = 0; i < SockPassConstants.MAGIC.length; i++) {
			if(buffer[i] != SockPassConstants.MAGIC[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * Check the receiver list
	 * 
	 * @param buffer
	 * 
	 * @return offset to the message, or -1 if the message is not for this receiver
	 */
	private int checkReceiver(byte[] buffer) {
		// skip magic, flag, sender length and sender
		int pos = 9 + (buffer[8] & 0xFF);
		
		// is my message?
		if (hasReceiver(buffer)) {
			
			try {
				// check if the receiver is me
				boolean isForMe = false;
				for(int count = (buffer[pos++] & 0xFF), i = 0; i < count; i++) {
					String receiver = new String(buffer, pos + 1, buffer[pos] & 0xFF);
					if (receiver != null && receiver.equals(this.config.getName()))
						isForMe = true;
					pos += 1 + (buffer[pos] & 0xFF);
				}
				
				return (isForMe) ? pos : -1;
			} catch (IndexOutOfBoundsException e) {

				return -1;
			}
		}
		
		return pos;
	}
	
	/**
	 * Extract sender information
	 * 
	 * @param buffer
	 * 
	 * @return packet sender
	 */
	private String extractSender(byte[] buffer) {
		try {
			int pos = 8;
			return new String(buffer, pos + 1, buffer[pos] & 0xFF);
		} catch(IndexOutOfBoundsException e) {

            return null;
		}
	}
	
	/**
	 * Check if byte data.
	 * @param data
	 * @return true if byte data
	 */
	private boolean isBytePacket(byte[] data) {
		return !isObjectPacket(data);
	}

	/**
	 * Check if serialized data.
	 * @param data
	 * @return true if serialized data
	 */
	private boolean isObjectPacket(byte[] data) {
		return (data[7] & 1) != 0;
	}

	/**
	 * Check if it has receiver list.
	 * @param data
	 * @return true if a receiver list is present
	 */
	private boolean hasReceiver(byte[] data) {
		return (data[7] & 2) != 0;
	}

	@Override
	public void setAcceptListener(TransportAcceptListener acceptListener) {
		throw new UnsupportedOperationException("UDPSenderTransport doesn't support setAcceptListener().");
	}
	
	public String getName() {
		return this.config.getName();
	}
	
	public void release() {
		try {
			this.stop();
		} catch (Throwable t) {
			if(this.listener != null) {
				this.listener.onException(this, new TransportException(t));
			}
		}
	}
	
	/**
	 * inner class for processing the received packet
	 */
	private class PacketProcessor implements Runnable {
		private byte[] data;
		private int length, offset;

        private UDPSenderTransport transport;

        public PacketProcessor(UDPSenderTransport transport, DatagramPacket packet, int offset) {
            this.transport = transport;
			this.data = packet.getData();
			this.length = packet.getLength();
			this.offset = offset;
		}
		
		@Override
		public void run() {

			try {
				Object message;

				// deserialize data
				int msgLength = length - offset;
				if (UDPReceiverTransport.this.isBytePacket(data)) {

					byte[] buffer = new byte[msgLength];
					System.arraycopy(data, offset, buffer, 0, msgLength);
					message = buffer;
				} else {
					ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, msgLength);
					ObjectInputStream ois = new ObjectInputStream(bais);
					message = ois.readObject();
				}

                transport.start();
				UDPReceiverTransport.this.listener.onMessage(transport, message);

			} catch (Exception e) {
                UDPReceiverTransport.this.listener.onException(transport, e);
            } catch (Throwable e) {
                UDPReceiverTransport.this.listener.onException(transport, new TransportException(e));
			}
		}
	}
	
	@Override
	public TransportListener getTransportListener() {
		return listener;
	}

	@Override
	public void setTransportListener(TransportListener transportListener) {
		
		if(transportListener instanceof MulticastTransportListener) {
			this.listener = (MulticastTransportListener)transportListener;
		} else {
			throw new IllegalArgumentException(MulticastTransportListener.class.getName() + " is required.");
		}
	}
}
