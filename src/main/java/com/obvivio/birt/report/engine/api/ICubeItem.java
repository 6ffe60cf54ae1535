/*
 * A data object that is a cube, with its name, label and columns.
 */
package com.obvivio.birt.report.engine.api;

public interface ICubeItem extends IResultSetItem
{
	String getCubeName( );

	String getCubeDisplayName( );

	ICubeMetaData getCubeMetaData( );
}
