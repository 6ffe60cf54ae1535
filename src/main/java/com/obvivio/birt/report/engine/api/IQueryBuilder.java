/*
 * Collects the settings of a data set or listing query, then build turns them into a
 * QueryDefinition.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;

/**
 * Builds the query definition of a data set or listing.
 */
public interface IQueryBuilder
{
	void setSelectColumns( String[] selectColumns );

	void setDistinctValue( boolean distinctValue );

	void setFilters( IFilterDefinition[] filters );

	void setSorts( ISortDefinition[] sorts );

	/**
	 * The starting row and the row limit bound which rows the built query returns.
	 */
	void setStartingRow( int startingRow );

	void setMaxRows( int maxRows );

	QueryDefinition build( ) throws BirtException;
}
