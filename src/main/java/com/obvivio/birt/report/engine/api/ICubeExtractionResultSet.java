package com.obvivio.birt.report.engine.api;

/**
 * The cube a cube extraction returns; getMaxRows is -1 when the rows are not limited.
 */
public interface ICubeExtractionResultSet extends ICubeResultSet
{
	/**
	 * Check for -1 before using the value as a row count.
	 */
	int getMaxRows( );
}
