/*
 * Wraps a cube cursor and its query for extraction and narrows the exposed metadata to groups that
 * may be exported. The constructor reads the bound data columns of a Crosstab extended item and
 * collects those that disallow export. It removes them from the requested groups or, when none
 * were requested, from all columns of the given metadata. The remaining names are wrapped in a
 * CubeMetaData. The getters hand back the cursor, the query and the filtered metadata, and close
 * closes the cursor.
 */
package com.obvivio.birt.report.engine.task;

import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;
import com.obvivio.birt.report.engine.api.ICubeMetaData;
import com.obvivio.birt.report.engine.cube.CubeMetaData;

import java.util.ArrayList;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;

public class CubeExtractionResultSet implements ICubeExtractionResultSet
{

	private ICubeCursor cursor;
	private ICubeMetaData metaData;
	private IBaseCubeQueryDefinition cubeQuery;
	/**
	 * Stays -1 unless the six-argument constructor sets a limit.
	 */
	private int maxRows = -1;

	public CubeExtractionResultSet(ICubeCursor cursor,
			IBaseCubeQueryDefinition query, ICubeMetaData metaData,
			String[] selectedGroups, DesignElementHandle handle)
	{
		this.cursor = cursor;
		this.cubeQuery = query;

		ExtendedItemHandle cubeHandle = null;
		ArrayList<ComputedColumn> columnList = null;

		ArrayList<String> notAllowed = new ArrayList<String>();
		// Only a Crosstab item supplies bindings; for any other handle, or null, no names are
		// filtered.
		if ( handle != null && handle instanceof ExtendedItemHandle
				&& "Crosstab".equals( ((ExtendedItemHandle) handle)
						.getExtensionName( ) ) )
		{
			cubeHandle = (ExtendedItemHandle) handle;
		}

		if ( cubeHandle != null )
		{
			// The property value is cast to an ArrayList of ComputedColumn; a null value leaves
			// notAllowed empty.
			columnList = (ArrayList<ComputedColumn>) cubeHandle
					.getProperty( "boundDataColumns" );
		}

		// collect the bindings that must not be exported
		if ( columnList != null )
		{
			for ( int i = 0; i < columnList.size( ); i++ )
			{
				if ( !columnList.get( i ).allowExport( ) )
				{
					notAllowed.add( columnList.get( i ).getName( ) );
				}
			}
		}

		// Filtering runs only when some binding disallows export; otherwise selectedGroups passes
		// through as given.
		if ( notAllowed.size( ) > 0 )
		{
			if ( selectedGroups != null && selectedGroups.length > 0 )
			{
				ArrayList<String> tmpColumnArray = new ArrayList<String>( );

				for ( int i = 0; i < selectedGroups.length; i++ )
				{
					// Example: requested {A, B, C} with B not exportable becomes {A, C}, keeping
					// the requested order.
					if ( isGroupAllowedExport( selectedGroups[i], notAllowed ) )
					{
						tmpColumnArray.add( selectedGroups[i] );
					}
				}
				selectedGroups = tmpColumnArray.toArray( new String[0] );
			}
			else
			{
				// With no groups requested, every column of the incoming metadata is a candidate,
				// so one excluded binding turns all columns into an explicit list of the rest.
				int count = metaData.getColumnCount( );
				ArrayList<String> tmpColumnArray = new ArrayList<String>( );
				for ( int i = 0; i < count; i++ )
				{
					// A column whose name lookup throws is left out of the list.
					try
					{
						if ( isGroupAllowedExport( metaData.getColumnName( i ),
								notAllowed ) )
						{
							tmpColumnArray.add( metaData.getColumnName( i ) );
						}
					}
					catch ( Exception e )
					{

					}
				}
				selectedGroups = tmpColumnArray.toArray( new String[0] );

			}
		}

		// A null selection keeps the incoming metadata as is; an empty array, for example when
		// every requested group is excluded, is still wrapped.
		if ( selectedGroups != null )
		{
			this.metaData = new CubeMetaData( metaData, selectedGroups );
		}
		else
		{
			this.metaData = metaData;
		}

	}

	private boolean isGroupAllowedExport(String groupName,
			ArrayList<String> notAllowed)
	{
		// No exclusions means every group is allowed.
		if ( notAllowed == null || notAllowed.size( ) <= 0 )
		{
			return true;
		}

		for ( int i = 0; i < notAllowed.size( ); i++ )
		{
			// Exact, case-sensitive match against binding names; groupName must not be null here.
			if ( groupName.equals( notAllowed.get( i ) ) )
			{
				return false;
			}
		}

		return true;
	}

	public CubeExtractionResultSet(ICubeCursor cursor,
			IBaseCubeQueryDefinition query, ICubeMetaData metaData,
			String[] selectedGroups, int maxRows, DesignElementHandle handle)
	{
		// All filtering runs first; maxRows is only stored and read back through getMaxRows.
		this( cursor, query, metaData,
				selectedGroups, handle );

		this.maxRows = maxRows;
	}

	/*
	 * @see com.obvivio.birt.report.engine.api.ICubeExtractionResultSet#getResultSetType()
	 */
	public int getResultSetType( )
	{
		return 0;
	}

	/*
	 * @see
	 * com.obvivio.birt.report.engine.api.ICubeExtractionResultSet#getCubeCursor(
	 * )
	 */
	public ICubeCursor getCubeCursor( ) throws BirtException
	{
		return cursor;
	}

	/*
	 * @see
	 * com.obvivio.birt.report.engine.api.ICubeExtractionResultSet#getCubeQuery()
	 */
	public IBaseCubeQueryDefinition getCubeQuery( )
	{
		return cubeQuery;
	}

	/*
	 * @see
	 * com.obvivio.birt.report.engine.api.ICubeExtractionResultSet#getCubeMetaData
	 * ()
	 */
	public ICubeMetaData getCubeMetaData( )
	{
		return metaData;
	}

	/*
	 * @see com.obvivio.birt.report.engine.api.ICubeExtractionResultSet#close()
	 */
	public void close( )
	{
		// A null cursor is ignored and any exception from closing is swallowed, so close never
		// throws.
		if ( cursor != null )
		{
			try
			{
				cursor.close( );
			}
			catch ( Exception ex )
			{
			}
		}
	}

	public int getMaxRows( )
	{
		return maxRows;
	}

}
