/*
 * A query result: an iterator over its rows, their metadata and the query definition behind them.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;

public interface IQueryResultSet extends IResultSet
{
	IResultIterator getIterator( ) throws BirtException;

	IResultMetaData getMetaData( ) throws BirtException;

	IQueryDefinition getQuery( );
}
