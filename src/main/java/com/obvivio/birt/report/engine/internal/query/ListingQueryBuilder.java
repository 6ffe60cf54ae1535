/*
 * Builds a data engine query for a listing element from its data set, bindings and groups, plus
 * the caller's selected columns, filters and sorts. With no selected columns, each data set column
 * becomes a binding. Otherwise only the selected bindings are added. The expressions of those
 * bindings, filters, sorts and groups are then scanned for referenced names, and referenced
 * bindings are pulled in until no new name appears. When the selection does not cover every
 * referenced name, the query is nested inside an outer one that exposes only the selected columns
 * and takes over the listing-level filters and sorts. Paging and distinct are set last on the
 * returned query, and a summary table flags the innermost query.
 */
package com.obvivio.birt.report.engine.internal.query;

import com.obvivio.birt.report.model.api.DataMartDataSetHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.GroupHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.TableHandle;

/**
 * This class is used for listing only.
 */

public class ListingQueryBuilder extends QueryBuilder
{

	/**
	 * listing element handle
	 */
	private ListingHandle handle;


	/**
	 * Constructor
	 * 
	 * @param handle
	 *            listing element handle
	 */

	public ListingQueryBuilder( ListingHandle handle )
	{
		this.handle = handle;
	}


	/**
	 * The data set always comes from the listing handle in build, so setting one here is rejected
	 * with UnsupportedOperationException.
	 */
	public void setDataset( DataSetHandle dataset )
	{
		throw new UnsupportedOperationException( );
	}


	/**
	 * The returned query may be an outer query whose source query holds the bindings, groups and
	 * data set.
	 */
	public QueryDefinition build( ) throws DataException
	{
		QueryDefinition query = new QueryDefinition( );
		// The query is named after the listing element's ID, not the data set's.
		query.setName( String.valueOf( handle.getID( ) ) );
		DataSetHandle dataSet = handle.getDataSet( );
		
		// A data mart data set is replaced by its data object instance, so the query names that
		// instance as its data set.
		if (dataSet instanceof DataMartDataSetHandle)
			dataSet = ((DataMartDataSetHandle)dataSet).getDataObjectInstance();
		
		if ( dataSet != null )
		{
			query.setDataSetName( dataSet.getQualifiedName( ) );
		}
		IModelAdapter adapter = null;
		try
		{
			adapter = getModelAdapter( );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}

		Set<String> referencedRows = new HashSet<String>( );
		Set<String> referencedDSRows = new HashSet<String>( );
		// Null selectColumns means every data set column; an empty array instead skips the branch
		// below and gives a query with no bindings, filters, sorts or groups.
		if ( selectColumns == null )
		{
			List<String> columnNames = org.eclipse.birt.report.engine.api.impl.QueryUtil.getColumnNames( dataSet );
			for ( String column : columnNames )
			{
				org.eclipse.birt.report.engine.api.impl.QueryUtil.addBinding(
						query,
						column );
			}
		}
		else
		{
			
			if ( selectColumns.length > 0 )
			{
				try
				{
					// Holds every binding available on the listing, keyed by binding name;
					// selected names missing from this map are dropped without error.
					Map<String, IBinding> grossBindings = getGrossBindingMap( adapter );
					Set<String> used = new HashSet<String>( );
					for ( String s : selectColumns )
					{
						IBinding b = grossBindings.get( s );
						if ( b != null )
						{
							query.addBinding( b );
							used.add( s );
							// Uses the two-set-free overload, so dataSetRow references inside
							// selected bindings are not gathered here.
							findReferencedColumns( referencedRows,
									b.getExpression( ) );
						}
					}
					// Filters, sorts and groups are added before referenced bindings are resolved
					// because their expressions feed both reference sets.
					addFilters( query, referencedRows ,referencedDSRows);
					addSorts( query, referencedRows, referencedDSRows );
					addGroups( query, referencedRows,referencedDSRows, adapter );
					// May return a new outer query, so the local reference is reassigned before
					// paging and distinct are applied.
					query = addReferencedBindings( query,
							grossBindings,
							used,
							referencedRows,referencedDSRows );
					
				}
				catch ( BirtException e )
				{
					throw DataException.wrap( e );
				}
			}
		}
		query.setStartingRow( startingRow );
		query.setMaxRows( maxRows );
		query.setDistinctValue( distinctValue );
		// Runs after any nesting so the summary flag lands on the inner query when there is one.
		setupIsSummary( query );
		return query;
	}

	/**
	 * Only tables marked as summary tables are flagged; other listings leave the query unchanged.
	 */
	private void setupIsSummary( QueryDefinition query )
	{
		if ( handle instanceof TableHandle )
		{
			boolean isSummary = ( (TableHandle) handle ).isSummaryTable( );
			if ( isSummary )
			{
				QueryDefinition sourceQuery = (QueryDefinition) query.getSourceQuery();
				if (sourceQuery != null)
				{
					sourceQuery.setIsSummaryQuery( true );
				}
				else
				{
					query.setIsSummaryQuery( true );
				}
			}
		}
	}

	/**
	 * Resolves referenced bindings transitively, adds them, and nests the query when the selection
	 * misses a referenced name. Example: selecting only A, where A is row["B"] + 1, gives
	 * referencedRows {B}; B is added to the query, and since B is not in used, an outer query
	 * exposing only A as dataSetRow["A"] is built on top.
	 */
	private QueryDefinition addReferencedBindings(QueryDefinition query, Map<String, IBinding> grossBindings, Set<String> used,
			Set<String> referencedRows,Set<String> referencedDSRows) throws DataException
	{
		while ( true )
		{
			// A copy is iterated because findReferencedColumns adds to referencedRows while this
			// loop runs.
			List<String> columns = new ArrayList<String>( referencedRows );
			for ( String s : columns )
			{
				IBinding b = grossBindings.get( s );
				if ( b != null )
				{
					findReferencedColumns( referencedRows,
							b.getExpression( ) );
					// Aggregation arguments are scanned as well, and unlike the binding expression
					// they also feed referencedDSRows.
					if ( b.getAggrFunction( ) != null )
					{
						for ( Iterator i = b.getArguments( ).iterator( ); i
								.hasNext( ); )
						{
							findReferencedColumns( referencedRows,referencedDSRows,
									(IBaseExpression) i.next( ) );
						}
					}
				}
			}
			// The set only grows, so an unchanged size means this pass found nothing new and the
			// closure is complete.
			if ( columns.size( ) == referencedRows.size( ) )
				break;
		}
		
		// Names with no matching binding are skipped here.
		for ( String s : referencedRows )
		{
			if ( !used.contains( s ) )
			{
				IBinding b = grossBindings.get( s );
				if ( b != null )
				{
					query.addBinding( b );
				}
			}
		}
		// Nesting happens only when some referenced name lies outside the selected bindings.
		if ((!referencedDSRows.isEmpty() && !used.containsAll(referencedDSRows))
				|| (!referencedRows.isEmpty() && !used.containsAll(referencedRows)))
		{
			// Data set columns referenced through dataSetRow get pass-through bindings on the
			// inner query unless a binding of that name already exists.
			for ( String dsRowName : referencedDSRows )
			{
				if ( !used.contains( dsRowName ) && !query.getBindings().containsKey( dsRowName ) )
				{
					String expr = ExpressionUtil.createDataSetRowExpression( dsRowName );
					IBinding newBinding = new Binding( dsRowName, new ScriptExpression(
							expr ) );
					query.addBinding( newBinding );
				}
			}
			
			QueryDefinition sourceQuery = query;
			
			query = new QueryDefinition( );
			query.setSourceQuery( sourceQuery );
			// The outer query exposes each selected binding as a dataSetRow reference to the inner
			// query's column, keeping its data type and display name.
			for (String s : selectColumns)
			{
				IBinding binding = grossBindings.get(s);
				if (binding != null)
				{
					String expr = ExpressionUtil.createDataSetRowExpression( s );
					IBinding newBinding = new Binding( s, new ScriptExpression( expr) );
					newBinding.setDataType( binding.getDataType( ) );
					newBinding.setDisplayName( binding.getDisplayName( ) );
					query.addBinding( newBinding );
				}
			}
			// Listing-level filters and sorts move from the inner query to the outer one; group
			// definitions stay on the inner query.
			if (this.filters != null)
			{
				for (int i =0; i < this.filters.length; i++)
				{
					sourceQuery.getFilters( ).remove( this.filters[i] );
					query.addFilter( this.filters[i] ); 
				}
			}
			if (this.sorts != null)
			{
				for (int i =0; i < this.sorts.length ; i++)
				{
					sourceQuery.getSorts( ).remove( this.sorts[i] );
					query.addSort( (SortDefinition) this.sorts[i] );
				}
			}
		}
		return query;
	}

	/**
	 * Adapts each available computed column to a data engine binding; a later binding with the
	 * same name replaces an earlier one in the map.
	 */
	private Map<String, IBinding> getGrossBindingMap( IModelAdapter adapter )
			throws BirtException
	{
		Map<String, IBinding> grossBindings = new HashMap<String, IBinding>( );
		Iterator itr = handle.getAvailableBindings( );
		while ( itr.hasNext( ) )
		{
			ComputedColumnHandle ch = (ComputedColumnHandle) itr.next( );
			IBinding binding = adapter.adaptBinding( ch );
			grossBindings.put( binding.getBindingName( ), binding );
		}
		return grossBindings;
	}

	private void addSorts( QueryDefinition query,
			Set<String> referenced,Set<String> referencedDSRows )
	{
		if ( sorts != null )
		{
			for ( int i = 0; i < sorts.length; i++ )
			{
				// Each sort must be a SortDefinition, or the cast throws ClassCastException.
				query.addSort( (SortDefinition) sorts[i] );
				findReferencedColumns( referenced, referencedDSRows, sorts[i].getExpression( ) );

			}
		}
	}

	private void addFilters( QueryDefinition query,
			Set<String> referencedRows,Set<String> referencedDSRows )
	{
		if ( filters != null )
		{
			for ( int i = 0; i < filters.length; i++ )
			{

				query.addFilter( filters[i] );
				findReferencedColumns( referencedRows,referencedDSRows, filters[i].getExpression( ) );

			}
		}
	}

	/**
	 * Group definitions carry their own sorts and filters, so those are only scanned for
	 * references here, not added to the query separately.
	 */
	private void addGroups( QueryDefinition query, Set<String> referencedRows, Set<String> referencedDSRows,
			IModelAdapter adapter )
	{
		SlotHandle groups = handle.getGroups( );
		for ( int i = 0; i < groups.getCount( ); i++ )
		{
			GroupHandle gh = (GroupHandle) groups.get( i );
			GroupDefinition group = adapter.adaptGroup( gh );
			query.addGroup( group );

			// The key expression is a plain string, so it is wrapped in a ScriptExpression just
			// for scanning.
			String keyExpression = group.getKeyExpression( );
			if ( keyExpression != null )
			{
				findReferencedColumns( referencedRows, referencedDSRows, new ScriptExpression(
						keyExpression ) );
			}
			List sortList = group.getSorts( );
			for ( Iterator itr = sortList.iterator( ); itr.hasNext( ); )
			{
				ISortDefinition sort = (ISortDefinition) itr.next( );
				findReferencedColumns( referencedRows,referencedDSRows, sort.getExpression( ) );
			}
			List filterList = group.getFilters( );
			for ( Iterator itr = filterList.iterator( ); itr.hasNext( ); )
			{
				IFilterDefinition filter = (IFilterDefinition) itr.next( );
				findReferencedColumns( referencedRows,referencedDSRows, filter.getExpression( ) );

			}

		}
	}
}
