/*
 * A cube result: its cursor, its columns as ICubeMetaData and the cube query that produced it.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;

public interface ICubeResultSet extends IResultSet
{
	ICubeCursor getCubeCursor( ) throws BirtException;

	ICubeMetaData getCubeMetaData( );

	IBaseCubeQueryDefinition getCubeQuery( );
}
