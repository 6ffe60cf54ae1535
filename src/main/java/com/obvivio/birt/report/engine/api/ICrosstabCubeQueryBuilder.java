package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;

/**
 * Builds the cube query of a crosstab; only the selected bindings are exportable.
 */
public interface ICrosstabCubeQueryBuilder
{
	/**
	 * Binding names to keep. Bindings that are not selected are not exportable in the built query.
	 */
	void setSelectColumns( String[] selectColumns );

	/**
	 * Each need flag says whether that part of the crosstab goes into the built query.
	 */
	void needMeasure( boolean needed );

	void needRowDimension( boolean needed );

	void needColumnDimension( boolean needed );

	void needSorting( boolean needed );

	void needFilter( boolean needed );

	ICubeQueryDefinition build( ) throws BirtException;
}
