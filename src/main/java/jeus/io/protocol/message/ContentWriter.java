/*
 * Base for message writers. It holds the six frame magics as byte arrays, the same values
 * ContentReader switches on when parsing. By default it claims no custom serialization and refuses
 * byte conversion, leaving the actual writing to subclasses.
 */
package jeus.io.protocol.message;

import java.io.IOException;

import jeus.io.handler.PacketIterator;
import jeus.io.handler.StreamContentWriter;
import jeus.util.ByteUtil;
import jeus.util.logging.JeusLogger;

public abstract class ContentWriter implements StreamContentWriter, MessageConstant {

	protected static final byte[] OBJECT_MAGIC_BYTE = ByteUtil.convertToByte(150606574);
	protected static final byte[] OBJECT_HEADER_MAGIC_BYTE = ByteUtil.convertToByte(150606573);
	protected static final byte[] BYTE_MAGIC_BYTE = ByteUtil.convertToByte(133763771);
	protected static final byte[] BYTE_HEADER_MAGIC_BYTE = ByteUtil.convertToByte(133763772);
	protected static final byte[] LIST_MAGIC_BYTE = ByteUtil.convertToByte(116921036);
	protected static final byte[] LIST_AND_HEADER_MAGIC_BYTE = ByteUtil.convertToByte(116921035);

	protected static final JeusLogger logger = JeusLogger.getLogger("jeus.io");

	/**
	 * Subclasses return true for objects they serialize themselves.
	 */
	public boolean useCustomSerialization(Object object) {
		return false;
	}

	public PacketIterator getBufferAsByte(Object object, byte[] header) throws IOException {
		// The default conversion always fails with an IOException naming the object's class.
		throw new IOException("Unable to convert " + object.getClass().getName() + " to byte array.");
	}
}
