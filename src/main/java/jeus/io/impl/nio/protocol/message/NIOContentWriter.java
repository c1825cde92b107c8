package jeus.io.impl.nio.protocol.message;

import jeus.io.impl.blocking.protocol.message.BlockingContentWriter;

/**
 * The wire format is the same for both kinds of handler, so the blocking writer's encoding is
 * used as it is.
 */
public class NIOContentWriter extends BlockingContentWriter {
	public NIOContentWriter(ClassLoader classloader) {
		super(classloader);
	}
}
