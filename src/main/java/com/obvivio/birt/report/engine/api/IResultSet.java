package com.obvivio.birt.report.engine.api;

/**
 * A result extracted from a data object: 0 for a cube, 1 for a query result.
 */
public interface IResultSet
{
	/**
	 * Check the type before casting to ICubeResultSet or IQueryResultSet.
	 */
	int getResultSetType( );

	void close( );
}
