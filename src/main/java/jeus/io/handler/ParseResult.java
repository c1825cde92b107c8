package jeus.io.handler;

import java.nio.ByteBuffer;

/**
 * Outcome of one parse: a message, or an underflow telling how many bytes are needed first.
 */
public class ParseResult {
	private Object message;
	private int underflowSize = -1;

	public static ParseResult underflow(int neededBytes) {
		ParseResult result = new ParseResult();
		result.underflowSize = neededBytes;
		return result;
	}

	public static ParseResult done(ByteBuffer message) {
		ParseResult result = new ParseResult();
		result.setMessage(message);
		return result;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public Object getMessage() {
		return message;
	}

	public boolean isUnderflow() {
		return underflowSize >= 0;
	}

	public int getUnderflowSize() {
		return underflowSize;
	}
}
