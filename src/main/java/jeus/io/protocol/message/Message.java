package jeus.io.protocol.message;

/**
 * A message that was written with a header: the content (an object, a byte[] or a ByteArray[]
 * list) and the header bytes.
 */
public class Message {
	private final Object content;
	private final byte[] header;

	public Message(Object content, byte[] header) {
		this.content = content;
		this.header = header;
	}

	public Object getContent() {
		return content;
	}

	public byte[] getHeader() {
		return header;
	}
}
