package com.obvivio.birt.report.engine.api;

/**
 * A data object that can be extracted: a data set, or a cube when isCube is true.
 */
public interface IResultSetItem
		extends
			org.eclipse.birt.report.engine.api.IResultSetItem
{
	/**
	 * Adds the cube flag to the BIRT IResultSetItem.
	 */
	boolean isCube( );
}
