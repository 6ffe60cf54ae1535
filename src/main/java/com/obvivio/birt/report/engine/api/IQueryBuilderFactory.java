/*
 * Gives a query builder for a data set or listing handle, or a cube query builder for a cube
 * handle.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

public interface IQueryBuilderFactory
{
	IQueryBuilder createQueryBuilder( DataSetHandle dataSetHandle );

	IQueryBuilder createQueryBuilder( ListingHandle handle );

	ICubeQueryBuilder createCubeQueryBuilder( CubeHandle cubeHandle );
}
