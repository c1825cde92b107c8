/*
 * Holds I/O buffer settings as constants that are read once, when the class is initialized, from
 * properties looked up through inherited helpers, with size strings such as "8k" turned into ints
 * by parseSize.
 */
package jeus.io;

import jeus.util.properties.JeusBootstrapProperties;

public class JeusIOProperties extends JeusBootstrapProperties {
	public static final int DEFAULT_BUFFER_SIZE = parseSize(JeusIOProperties.getSystemProperty("jeus.io.buffer.unit-size", "8k"));
	/**
	 * Read as a plain int with a default of 16, not as a size string.
	 */
	public static final int DEFAULT_CONCURRENCY_LEVEL = JeusIOProperties.getIntSystemProperty("jeus.io.buffer.concurrency-level", 16);
	public static final int DEFAULT_BUFFER_POOL_SIZE = parseSize(JeusIOProperties.getSystemProperty("jeus.io.buffer.size-per-pool", "160k"));
	public static final int NIOSELECTOR_BUFFER_POOL_SIZE = parseSize(JeusIOProperties.getSystemProperty("jeus.io.nio.selector.buffer-pool-size", "640k"));
}
