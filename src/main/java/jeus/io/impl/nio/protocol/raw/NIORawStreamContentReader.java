/*
 * Reads a raw stream one byte per parse call directly from the channel. The Buffer argument is
 * ignored, and hasOwnBuffer reports that the reader supplies its own storage.
 */
package jeus.io.impl.nio.protocol.raw;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.util.logging.JeusLogger;

public class NIORawStreamContentReader implements StreamContentReader {
	private final NIOStreamHandler streamHandler;

	protected static final JeusLogger logger = JeusLogger.getLogger("jeus.io");

	public NIORawStreamContentReader(StreamHandler streamHandler) {
		this.streamHandler = (NIOStreamHandler) streamHandler;
	}

	public boolean hasOwnBuffer() {
		return true;
	}

	public ParseResult parseMessage(Buffer data) throws Exception {
		// A fresh one-byte heap buffer is allocated on every call.
		ByteBuffer buf = ByteBuffer.allocate(1);
		int len = streamHandler.readFromChannel(buf);

		// A negative count means the peer closed the stream. Zero bytes asks the caller to retry
		// for one byte. One byte is flipped and returned as the finished result.
		if (len < 0) {
			throw new ClosedChannelException();
		} else if (len == 0) {
			return ParseResult.underflow(1);
		} else {
			buf.flip();
			return ParseResult.done(buf);
		}
	}

	public void close() {
	}
}
