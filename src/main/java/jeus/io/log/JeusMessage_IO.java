package jeus.io.log;

import java.util.logging.Level;

/**
 * Message ids of the I/O layer (TLS channel). Ids with a level are logged; the others are used as
 * exception messages through JeusMessageBundles. The texts live in a message catalog that is not
 * part of this code.
 */
public final class JeusMessage_IO {
	private JeusMessage_IO() {
	}

	public static final int _3 = 3;
	public static final int _4 = 4;
	public static final int _5 = 5;
	public static final int _6 = 6;
	public static final int _7 = 7;
	public static final int _11 = 11;
	public static final Level _11_LEVEL = Level.WARNING;
	public static final int _100 = 100;
	public static final Level _100_LEVEL = Level.FINEST;
	public static final int _103 = 103;
	public static final Level _103_LEVEL = Level.FINEST;
	public static final int _104 = 104;
	public static final Level _104_LEVEL = Level.FINEST;
	public static final int _105 = 105;
	public static final Level _105_LEVEL = Level.FINE;
	public static final int _108 = 108;
	public static final Level _108_LEVEL = Level.FINE;
	public static final int _109 = 109;
	public static final Level _109_LEVEL = Level.FINE;
	public static final int _110 = 110;
	public static final Level _110_LEVEL = Level.FINEST;
	public static final int _111 = 111;
	public static final Level _111_LEVEL = Level.FINEST;
	public static final int _112 = 112;
	public static final Level _112_LEVEL = Level.FINEST;
	public static final int _114 = 114;
	public static final Level _114_LEVEL = Level.FINEST;
}
