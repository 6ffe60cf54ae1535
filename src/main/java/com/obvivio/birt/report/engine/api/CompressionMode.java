package com.obvivio.birt.report.engine.api;

/**
 * Compression of the package that an output is written into.
 */
public enum CompressionMode
{
	/**
	 * Ordered from no compression to the strongest; BEST_SPEED trades size for time.
	 */
	NO_COMPRESSION, BEST_SPEED, DEFAULT_COMPRESSION, BEST_COMPRESSION
}
