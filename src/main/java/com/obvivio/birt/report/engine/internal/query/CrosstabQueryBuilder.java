/*
 * Builds a cube query definition for a crosstab in direct-presentation mode, then narrows it to
 * what the caller asked for. Callers set the flags and select columns first and then call build,
 * which reads them all. Sorting and filters are passed to the query utility, while unneeded
 * measures and row or column dimensions are cleared from the built query afterwards.
 */
package com.obvivio.birt.report.engine.internal.query;

import com.obvivio.birt.report.engine.api.ICrosstabCubeQueryBuilder;

import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.impl.DataModelAdapter;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.re.CrosstabQueryUtil;

public class CrosstabQueryBuilder implements ICrosstabCubeQueryBuilder
{
	private final CrosstabReportItemHandle xtab;

	private String[] selectColumns;

	/**
	 * Measures and both dimension edges start excluded, so build clears them unless the matching
	 * setter turned them on; sorting and filtering start included.
	 */
	private boolean needMeasure = false;

	private boolean needRowDimension = false;

	private boolean needColumnDimension = false;

	private boolean needSorting = true;

	private boolean needFilter = true;

	public CrosstabQueryBuilder( CrosstabReportItemHandle xtab )
	{
		this.xtab = xtab;
	}

	public void setSelectColumns( String[] selectColumns )
	{
		this.selectColumns = selectColumns;
	}

	public void needMeasure( boolean needed )
	{
		this.needMeasure = needed;
	}

	public void needRowDimension( boolean needed )
	{
		this.needRowDimension = needed;
	}

	public void needColumnDimension( boolean needed )
	{
		this.needColumnDimension = needed;
	}

	public void needSorting( boolean needed )
	{
		this.needSorting = needed;
	}

	public void needFilter( boolean needed )
	{
		this.needFilter = needed;
	}

	public ICubeQueryDefinition build( ) throws BirtException
	{
		DataSessionContext dsc = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				xtab.getModuleHandle( ) );
		DataModelAdapter modelAdapter = new DataModelAdapter( dsc );

		// The sorting and filter flags go straight to the utility, whereas measure and dimension
		// choices are applied only after the query exists, by clearing its lists.
		ICubeQueryDefinition query = CrosstabQueryUtil.createCubeQuery( xtab,
				null,
				modelAdapter,
				true,
				true,
				true,
				true,
				needSorting,
				needFilter );

		if ( !needMeasure )
		{
			query.getMeasures( ).clear( );
		}

		if ( !needRowDimension )
		{
			query.getEdge( ICubeQueryDefinition.ROW_EDGE ).getDimensions( )
					.clear( );
		}
		if ( !needColumnDimension )
		{
			query.getEdge( ICubeQueryDefinition.COLUMN_EDGE ).getDimensions( )
					.clear( );
		}
		// only bindings named in the selected columns are exported
		List<IBinding> bindings = query.getBindings( );
		for ( IBinding binding : bindings )
		{
			boolean found = false;
			// selectColumns must be set before build whenever the query has bindings, since this
			// loop reads the array directly; names match exactly and case-sensitively, so column
			// "total" leaves binding "Total" unexportable.
			for ( String column : selectColumns )
			{
				if ( binding.getBindingName( ).equals( column ) )
				{
					found = true;
					break;
				}
			}
			// Every binding is given an explicit value, so any exportable setting it carried
			// before is overwritten.
			binding.setExportable( found );
		}

		return query;
	}
}
