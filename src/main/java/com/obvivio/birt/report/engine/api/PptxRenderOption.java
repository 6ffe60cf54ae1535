/*
 * Stores a CompressionMode in the inherited options map under a fixed key and reads it back,
 * falling back to BEST_COMPRESSION.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.RenderOption;

public class PptxRenderOption extends RenderOption {
	public static final String OPTION_COMPRESSION_MODE = "BEST_COMPRESSION";

	public void setCompressionMode(CompressionMode compressionMode) {
		options.put(OPTION_COMPRESSION_MODE, compressionMode);
	}

	public CompressionMode getCompressionMode() {
		Object mode = options.get(OPTION_COMPRESSION_MODE);
		// An absent value or a value of another type gives the default.
		if (mode instanceof CompressionMode) {
			return (CompressionMode) mode;
		}
		return CompressionMode.BEST_COMPRESSION;
	}
}
