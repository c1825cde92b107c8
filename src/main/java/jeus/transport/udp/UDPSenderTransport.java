package jeus.transport.udp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jeus.net.SockPassConstants;
import jeus.transport.MulticastTransport;
import jeus.transport.TransportException;
import jeus.transport.TransportListener;

/**
 * UDP multicast transport (sending)
 * 
 *
 */
public class UDPSenderTransport extends UDPTransport implements MulticastTransport {
	/**
	 * Name of the remote sender, if created by the receiving transport
	 */
	private String remote;
	
	public UDPSenderTransport(UDPTransportConfig config) {
		super(config);
	}
	
	/**
	 * Creates a transport which sends over the socket of the given transport.
	 * 
	 * @param transport transport whose config and socket are shared
	 * @param remote name of the remote sender
	 */
	public UDPSenderTransport(UDPTransport transport, String remote) {
		super(transport.getTransportConfig());
		this.socket = transport.getSocket();
		this.remote = remote;
	}
	
	/**
	 * @return name of the remote sender
	 */
	public String getRemote() {
		return this.remote;
	}

	@Override
	protected void startInternal() throws IOException {}

	@Override
	protected void doStop(Object[] params) throws Throwable {
		if (socket != null && !socket.isClosed())
			socket.close();
	}

	@Override
	public void sendMessage(byte[] message) throws TransportException {
		sendMessage((List<String>) null, message);
	}

	@Override
	public void sendMessage(Object message) throws TransportException {
		sendMessage((List<String>) null, message);
	}

	@Override
	public void sendMessage(String receiverName, byte[] message) throws TransportException {
		sendMessage(makeReceiverList(receiverName), message);
	}

	@Override
	public void sendMessage(String receiverName, Object message) throws TransportException {
		sendMessage(makeReceiverList(receiverName), message);
	}
	
	private List<String> makeReceiverList(String receiverName) {
		List<String> receiver = null;
		if (receiverName != null) {
			receiver = new ArrayList<String>();
			receiver.add(receiverName);
		}
		return receiver;
	}

	@Override
	public void sendMessage(List<String> receivers, byte[] message) throws TransportException {
		
		if (!isStarted())
			throw new TransportException("Transport is not started.");
		
		try {		
			if (message == null) {
				throw new IllegalArgumentException("Message cannot be null.");
			}
		
			// send byte array
			byte messageType = 0;			
			sendInternal(receivers, messageType, message);
		} catch (IOException e) {
			
			throw new TransportException(e);
		}
	}

	@Override
	public void sendMessage(List<String> receivers, Object message) throws TransportException {
		
		if(message instanceof byte[]) {
			this.sendMessage(receivers, (byte[])message);
			return;
		}
		
		else if(message instanceof ByteBuffer) {
			ByteBuffer content = ((ByteBuffer)message).duplicate();
			byte[] bytes = new byte[content.remaining()];
			content.get(bytes);
			this.sendMessage(receivers, bytes);
			return;
		}
		
		if (!isStarted())
			throw new TransportException("Transport is not started.");
		
		try{
			if (message == null) {
				throw new IllegalArgumentException("Message cannot be null.");
			}
		
			// serialize object
			byte messageType = 1;
			byte[] byteMessage = convertMessageToByteArray(message);
			sendInternal(receivers, messageType, byteMessage);
		} catch (IOException e) {
			
			throw new TransportException(e);
		}
	}
	
	/**
	 * Deliver message within the UDP transport
	 * 
	 * @param receivers
	 * @param messageType
	 * @param byteMessage
	 * @throws IOException
	 */
	private void sendInternal(List<String> receivers, byte messageType, byte[] byteMessage) throws IOException{
		
		// create initialize byte buffer
		ByteBuffer buffer = ByteBuffer.allocate(config.getBufferSize());
		
		// have receiver list
		boolean hasReceiver = false;
		if (receivers != null) {
			hasReceiver = true;
			receivers = new ArrayList<String>(receivers); // a copy: the loop below removes the names it has sent
		}
		
		writeFrontHeader(buffer, messageType, hasReceiver);
		
		// save position of receivers to rewind
		int pos = buffer.position();
		
		do {
			// send packets
			byte[] byteReceivers = convertReceiverToByteArray(receivers);
			DatagramPacket packet = makePacket(buffer, byteReceivers, byteMessage);
			socket.send(packet);
			
			// rewind for next send
			buffer.position(pos);
			
		} while(receivers != null && !receivers.isEmpty()); // loop if receivers remained
		
	}
	
	/**
	 * Create datagram packet to send
	 * 
	 * @param buffer
	 * @param byteReceivers
	 * @param byteMessage
	 * @return {@link DatagramPacket} to send
	 * @throws TransportException
	 *             throws if message size have too large.
	 */
	private DatagramPacket makePacket(ByteBuffer buffer, byte[] byteReceivers, byte[] byteMessage) throws TransportException {
		
		// append receivers
		if (byteReceivers != null) {
			buffer.put(byteReceivers);
		}
		
		// if it too large than buffer size
		if(byteMessage.length + buffer.position() > config.getBufferSize()) {
			throw new TransportException("Expected packet size("+(byteMessage.length + buffer.position())+") is large than buffer size("+config.getBufferSize()+")");
		}
		
		// append message
		buffer.put(byteMessage);
		
		return new DatagramPacket(buffer.array(), buffer.position(), address, port);
		
	}
	
	/**
	 * Write front header to transport
	 * 
	 * @param buffer
	 * @param bitFlag
	 * @param hasReceiver
	 */
	private void writeFrontHeader(ByteBuffer buffer, byte bitFlag, boolean hasReceiver) {
	
		// write magic
		buffer.put(SockPassConstants.MAGIC);
		
		// configure bit flag
		if (hasReceiver) {
			bitFlag = (byte)(bitFlag | 2);
		}
		buffer.put(bitFlag);
		
		// for sender
		String sender = this.config.getName();
		buffer.put((byte) sender.getBytes().length);
		buffer.put(sender.getBytes());
	}

	/**
	 * Convert the message to byte array stream
	 * @param message
	 * @return message byte array
	 * @throws IOException
	 */
	private byte[] convertMessageToByteArray(Object message) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(message);
		oos.flush();
		
		return baos.toByteArray();
	}
	
	/**
	 * Convert the receiver list to byte array stream
	 * @param receivers
	 * @return receivers byte array
	 * @throws IOException
	 */
	private byte[] convertReceiverToByteArray(List<String> receivers) throws IOException {
		
		if (receivers == null) {
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		int count = 0;
		dos.writeByte(count);
		
		while (!receivers.isEmpty()) {
			
			String receiver = receivers.get(0); // cursor for one transaction

			int length = receiver.getBytes().length;

			if (count > 0 && ((dos.size() + 1 + length) >= config.getReceiverSize() || count >= 255)) {
				break;
			}
			
			dos.writeByte(length);
			dos.write(receiver.getBytes());		
			count++;
			
			receivers.remove(0); // cursor for one transaction
		}
		
		byte[] data = baos.toByteArray();
		data[0] = (byte) count;
		
		return data;
	}

	@Override
	public TransportListener getTransportListener() {
		throw new UnsupportedOperationException("UDPSenderTransport doesn't support transport listener");
	}

	@Override
	public void setTransportListener(TransportListener listener) {
		throw new UnsupportedOperationException("UDPSenderTransport doesn't support transport listener");
	}
}
