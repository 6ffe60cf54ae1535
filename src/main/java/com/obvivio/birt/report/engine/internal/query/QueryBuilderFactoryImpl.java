/*
 * Picks the query builder for a report element: listings get a ListingQueryBuilder, cubes a
 * CubeQueryBuilder and data sets a plain QueryBuilder, each newly created per call.
 */
package com.obvivio.birt.report.engine.internal.query;

import com.obvivio.birt.report.engine.api.IQueryBuilder;
import com.obvivio.birt.report.engine.api.IQueryBuilderFactory;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

/**
 * This class will create proper query builder based on report element type.
 */

public class QueryBuilderFactoryImpl implements IQueryBuilderFactory
{

	/**
	 * Returned through the interface, unlike the other two methods, which return concrete builder
	 * types.
	 */
	public IQueryBuilder createQueryBuilder( ListingHandle handle )
	{
		return new ListingQueryBuilder( handle );
	}

	public CubeQueryBuilder createCubeQueryBuilder( CubeHandle cubeHandle )
	{
		return new CubeQueryBuilder( cubeHandle );
	}


	public QueryBuilder createQueryBuilder( DataSetHandle dataSetHandle )
	{
		return new QueryBuilder( dataSetHandle );
	}
}
