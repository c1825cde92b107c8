/*
 * Parses message-protocol frames from the handler's shared read buffer with a resumable state
 * machine. A leading int selects the form: list forms read a list count, then every form reads a
 * length and then a body. The body becomes a byte array, a deserialized object, a ByteArray list,
 * or a Message that pairs one of these with a header. When too few bytes are present, the reader
 * returns an underflow and keeps its state and fields. The next call then resumes mid-frame, and
 * the channel's read buffer is compacted after every call.
 */
package jeus.io.protocol.message;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentReader;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.log.JeusMessage_Network;
import jeus.util.ByteArray;
import jeus.util.ObjectInputStreamWithLoader;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class ContentReader implements StreamContentReader, MessageConstant {
	private static final int INT_LEN = 4;

	static protected enum State {MAGIC, MSGLEN, MSG, LISTLEN}

	/**
	 * State and the fields below persist between parse calls, which lets a frame span several
	 * reads.
	 */
	protected State state = State.MAGIC;
	protected int listLen;
	protected int sequence;
	/**
	 * The list and header are built up over several MSG steps and are cleared once the message is
	 * returned.
	 */
	protected ByteArray[] list;
	protected byte[] header;
	protected NIOStreamHandler streamHandler;
	protected int msgType;
	protected int msgLen;
	private ClassLoader classLoader;

	protected final static JeusLogger logger = JeusLogger.getLogger("jeus.io");

	public ContentReader(NIOStreamHandler streamHandler) {
		this(streamHandler, null);
	}

	public ContentReader(NIOStreamHandler streamHandler, ClassLoader cl) {
		this.streamHandler = streamHandler;
		this.classLoader = cl;
	}

	/**
	 * False means the handler's read buffer is passed in and parsed in place.
	 */
	public boolean hasOwnBuffer() {
		return false;
	}

	public ParseResult parseMessage(Buffer readBuffer) throws Exception {
		// The buffer arrives positioned after its last written byte. Flipping exposes the bytes
		// received so far.
		readBuffer.flip();
		try {
			// The loop runs until a message or an underflow is returned. If the handler closes
			// first, the loop exits.
			while (!streamHandler.isClosed()) {
				switch (state) {
					case MAGIC:
						// Underflow(4) asks for at least a full int before the magic is read.
						if (readBuffer.remaining() < INT_LEN) {
							return ParseResult.underflow(INT_LEN);
						}

						msgType = readBuffer.getInt();
						if (logger.isLoggable(JeusMessage_Network._306_LEVEL)) {
							logger.log(JeusMessage_Network._306_LEVEL, JeusMessage_Network._306, Integer.toHexString(msgType), streamHandler);
						}

						// The two list magics, matching the writer's LIST constants, go to
						// LISTLEN. The byte and object magics go straight to MSGLEN. Any other
						// value ends parsing with an IOException.
						switch (msgType) {
							case 116921035:
							case 116921036:
								state = State.LISTLEN;
								break;
							case 133763771:
							case 133763772:
							case 150606573:
							case 150606574:
								state = State.MSGLEN;
								break;
							default:
								throw new IOException("Bad magic number for JEUS Message Protocol: 0x" + Integer.toHexString(msgType));
						}

						break;
					case LISTLEN:
						if (readBuffer.remaining() < INT_LEN) {
							return ParseResult.underflow(INT_LEN);
						}

						listLen = readBuffer.getInt();
						checkLength(listLen);
						switch (msgType) {
							case 116921035:
							case 116921036:
								// One slot is created per list element, and sequence counts how
								// many are filled.
								this.list = new ByteArray[listLen];
								sequence = 0;
								state = State.MSGLEN;
								break;
							default:
								throw new RuntimeException();
						}

						break;

					case MSGLEN:
						if (readBuffer.remaining() < INT_LEN) {
							return ParseResult.underflow(INT_LEN);
						}

						// Each body length is read here. For list forms, this step repeats once
						// per element.
						this.msgLen = readBuffer.getInt();
						checkLength(msgLen);
						if (logger.isLoggable(JeusMessage_Network._309_LEVEL)) {
							logger.log(JeusMessage_Network._309_LEVEL, JeusMessage_Network._309, msgLen, streamHandler);
						}
						state = State.MSG;

						break;
					case MSG:
						// The whole body must be buffered before any decoding. State stays at MSG,
						// so the next call rechecks the same length.
						if (readBuffer.remaining() < msgLen) {
							return ParseResult.underflow(msgLen);
						}

						if (logger.isLoggable(JeusMessage_Network._312_LEVEL)) {
							logger.log(JeusMessage_Network._312_LEVEL, JeusMessage_Network._312, streamHandler);
						}

                        ParseResult result = new ParseResult();

						switch (msgType) {
							case 133763771:
                                result.setMessage(handleByteForm(readBuffer));
                                return result;
							case 150606574:
                                result.setMessage(handleObjectForm(readBuffer));
                                return result;
							// Each list element is appended. With listLen 2 the steps run MSGLEN,
							// MSG, MSGLEN, MSG, and the array is returned after the second
							// element.
							case 116921036: {

								byte[] b = readBytesFromBuffer(readBuffer, msgLen);
								if (b != null) {
									list[sequence++] = new ByteArray(b);
									if (sequence == listLen) {
										state = State.MAGIC;
                                        result.setMessage(list);
                                        list = null;
                                        return result;
									} else {
										state = State.MSGLEN;
									}
									continue;
								}
								break;
							}
							case 150606573: // need to read header ahead of message
							{
								state = State.MAGIC;
								// The local header shadows the field. readHeader also shrinks
								// msgLen so the object is read from the body alone.
								byte[] header = readHeader(readBuffer);

								Object o = readObject(readBuffer);
								if (o != null) {
									state = State.MAGIC;
                                    result.setMessage(new Message(o, header));
                                    return result;
								}
								break;
							}
							case 133763772:
							{
								state = State.MAGIC;
								byte[] header = readHeader(readBuffer);
								byte[] b = readBytesFromBuffer(readBuffer, msgLen);
								if (b != null) {
									state = State.MAGIC;
                                    result.setMessage(new Message(b, header));
                                    return result;
								}
								break;
							}
							// For this form the first length and body after the list count are the
							// header, then listLen elements follow. The result is a Message built
							// from the list and the header.
							case 116921035: {
								if (sequence == 0 && header == null) { // reading header
									header = readBytesFromBuffer(readBuffer, msgLen);
									if (header != null) {
										state = State.MSGLEN;
									}
									continue;
								} else {
									byte[] b = readBytesFromBuffer(readBuffer, msgLen);
									if (b != null) {
										list[sequence++] = new ByteArray(b);
										if (sequence == listLen) {
											state = State.MAGIC;
                                            result.setMessage(new Message(list, header));
                                            list = null;
                                            header = null;
                                            return result;
										} else {
											state = State.MSGLEN;
										}
										continue;
									}
								}
								break;
							}
						}

						// Reached only when a case breaks without returning. Any state other than
						// MAGIC at that point is treated as a protocol error.
						if (state != State.MAGIC) { // something wrong
							throw new RuntimeException();
						}
						break;
				}
			}
		} catch (Exception ex) {
			// Any failure resets state so the next parse starts at a frame boundary. The partial
			// list or header fields are not cleared here.
			state = State.MAGIC;
			throw ex;
		} finally {
			// Compaction runs after every return or throw, keeping unconsumed bytes for the next
			// call.
			streamHandler.getChannel().compactReadBuffer();
		}

		// Reached only after the handler has closed.
		return ParseResult.underflow(0);
	}

	protected Object handleObjectForm(Buffer readBuffer) throws IOException, ClassNotFoundException {
		Object result = readObject(readBuffer);
        // State returns to MAGIC so the next call starts a new frame.
        state = State.MAGIC;
        return result;
	}

	protected Object handleByteForm(Buffer readBuffer) throws IOException {
		byte[] result = readBytesFromBuffer(readBuffer, msgLen);
        state = State.MAGIC;
        return result;
	}

	@Override
	public void close() {
	}

	private byte[] readBytesFromBuffer(Buffer readBuffer, int length) throws IOException {
		// Callers have already checked that the buffer's remaining bytes cover the MSG length, so
		// this get stays within the buffered body.
		byte[] result = new byte[length];
		readBuffer.get(result);
		return result;
	}

	private Object readObject(Buffer readBuffer) throws IOException, ClassNotFoundException {
		return new ObjectInputStreamWithLoader(new BufferInputStream(readBuffer), classLoader).readObject();
	}

	// a list holds at least a length per entry, so its count is bounded by the same maximum
	private void checkLength(int length) throws IOException {
		// Only the upper bound is checked here.
		if (length > JeusNetProperties.MESSAGE_MAX_SIZE) {
			throw new IOException("Message length " + length + " exceeds the maximum of " + JeusNetProperties.MESSAGE_MAX_SIZE + " bytes");
		}
	}

	private byte[] readHeader(Buffer readBuffer) throws IOException {
		// The header is laid out as an int length followed by that many bytes, all inside the
		// msgLen already checked.
		int headerLength = readBuffer.getInt();
		byte[] header = readBytesFromBuffer(readBuffer, headerLength);
		// For example, msgLen 50 with a 10-byte header leaves 36 body bytes, after subtracting 4
		// for the length int and 10 for the header.
		msgLen -= INT_LEN + headerLength;
		return header;
	}
}
