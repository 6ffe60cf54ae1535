package com.obvivio.birt.report.engine.cube;

import com.obvivio.birt.report.engine.api.ICubeMetaData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;

/**
 * Columns of a cube result: one per exportable binding of the cube query, in the query's order,
 * named by the binding ("Time.Year", "Amount"), labelled by its display name and typed by its
 * data type. A selection keeps only the selected columns, in the order of the selection; selected
 * names that are no column are left out.
 */
public class CubeMetaData implements ICubeMetaData
{

	/**
	 * A selection replaces this list rather than changing it in place.
	 */
	protected List<Column> columns = new ArrayList<Column>( );

	protected static class Column
	{

		String name;
		String label;
		int type;
		/**
		 * False for columns that the report item's bound columns mark as not for export.
		 */
		boolean allowExport;

		Column( String name, String label, int type, boolean allowExport )
		{
			this.name = name;
			this.label = label;
			this.type = type;
			this.allowExport = allowExport;
		}
	}

	public CubeMetaData( ICubeQueryDefinition query )
	{
		// Without a handle, every column allows export.
		addBindings( query, null );
	}

	/**
	 * A null or empty selection keeps every column.
	 */
	public CubeMetaData( ICubeQueryDefinition query, String[] selectedColumns )
	{
		addBindings( query, null );
		// The selection is applied after all bindings are read, so the selected names are matched
		// against the full set.
		select( selectedColumns );
	}

	/**
	 * The item's bound columns that do not allow export give columns whose getAllowExport is false.
	 */
	public CubeMetaData( ICubeQueryDefinition query, ReportItemHandle handle )
	{
		addBindings( query, handle );
	}

	/**
	 * The selected columns of other metadata. A column whose name cannot be read is left out.
	 */
	public CubeMetaData( ICubeMetaData metaData, String[] selectedColumns )
	{
		// If any of the four reads fails, the whole column is dropped.
		for ( int i = 0; i < metaData.getColumnCount( ); i++ )
		{
			try
			{
				columns.add( new Column( metaData.getColumnName( i ),
						metaData.getColumnLabel( i ),
						metaData.getColumnType( i ),
						metaData.getAllowExport( i ) ) );
			}
			catch ( BirtException ex )
			{
			}
		}
		select( selectedColumns );
	}

	protected void addBindings( ICubeQueryDefinition query,
			ReportItemHandle handle )
	{
		// Names of the item's bound columns that turn export off.
		List<String> notAllowed = new ArrayList<String>( );
		if ( handle != null )
		{
			List<ComputedColumn> boundColumns = (List<ComputedColumn>) handle
					.getProperty( ReportItemHandle.BOUND_DATA_COLUMNS_PROP );
			if ( boundColumns != null )
			{
				for ( ComputedColumn column : boundColumns )
				{
					if ( !column.allowExport( ) )
					{
						notAllowed.add( column.getName( ) );
					}
				}
			}
		}
		for ( Object obj : query.getBindings( ) )
		{
			IBinding binding = (IBinding) obj;
			try
			{
				// A binding that is not exportable gives no column at all. An exportable one named
				// in notAllowed gives a column whose getAllowExport is false.
				if ( binding.exportable( ) )
				{
					String name = binding.getBindingName( );
					// The display name may be null; getColumnLabel then falls back to the name.
					columns.add( new Column( name, binding.getDisplayName( ),
							binding.getDataType( ), !notAllowed.contains( name ) ) );
				}
			}
			catch ( DataException ex )
			{
				// a binding that cannot be read gives no column
			}
		}
	}

	protected void select( String[] selectedColumns )
	{
		if ( selectedColumns == null || selectedColumns.length == 0 )
		{
			return;
		}
		List<Column> selected = new ArrayList<Column>( );
		// The outer loop follows the selection, so the selection sets the order. Columns
		// [Time.Year, Amount] with the selection [Amount, X, Time.Year] give [Amount, Time.Year];
		// X matches nothing and is skipped. A name selected twice appears twice.
		for ( String name : selectedColumns )
		{
			for ( Column column : columns )
			{
				// Names match case-sensitively.
				if ( column.name.equals( name ) )
				{
					selected.add( column );
					// Only the first column with that name is taken.
					break;
				}
			}
		}
		// If no selected name matches, the result has no columns at all, not every column.
		columns = selected;
	}

	public int getColumnCount( )
	{
		return columns.size( );
	}

	public String getColumnName( int index ) throws BirtException
	{
		// An index outside 0 to getColumnCount - 1 throws IndexOutOfBoundsException rather than
		// BirtException.
		return columns.get( index ).name;
	}

	public String getColumnAlias( int index ) throws BirtException
	{
		// A cube column has no alias apart from its name.
		return getColumnName( index );
	}

	public int getColumnType( int index ) throws BirtException
	{
		return columns.get( index ).type;
	}

	public String getColumnTypeName( int index ) throws BirtException
	{
		// Turns the DataType code into the name of that type.
		return DataType.getName( getColumnType( index ) );
	}

	/**
	 * The display name, or the name when there is none.
	 */
	public String getColumnLabel( int index ) throws BirtException
	{
		Column column = columns.get( index );
		return column.label != null ? column.label : column.name;
	}

	public boolean getAllowExport( int index ) throws BirtException
	{
		return columns.get( index ).allowExport;
	}
}
