/*
 * Builds a data engine query straight from a data set handle, applying the paging, distinct,
 * selected columns, filters and sorts set through the setters before build is called. Each
 * selected column, or every data set column when none are selected, becomes one binding, with
 * duplicates skipped through a shared name set. Filter and sort expressions are then scanned for
 * referenced names, and any not yet bound are added through QueryUtil.addBinding. The reference
 * scanner and the lazily created model adapter are shared with subclasses such as the listing
 * builder.
 */
package com.obvivio.birt.report.engine.internal.query;

import com.obvivio.birt.report.engine.api.IQueryBuilder;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.data.adapter.impl.DataModelAdapter;
import org.eclipse.birt.report.model.api.DataSetHandle;

/**
 * This class will build a query definition for a specified DataSetHandle. If
 * no columns are selected, the query's bindings are all columns of the
 * dataset.
 */

public class QueryBuilder implements IQueryBuilder
{

	/**
	 * max rows
	 */

	protected int maxRows = -1;

	/**
	 * start row
	 */

	protected int startingRow = 0;


	/**
	 * distinct value
	 */

	protected boolean distinctValue;

	/**
	 * selected columns
	 */

	protected String[] selectColumns;

	/**
	 * listing row filters
	 */
	protected IFilterDefinition[] filters;

	/**
	 * row sorts
	 */
	protected ISortDefinition[] sorts;
	
	/**
	 * build dereferences this for the query name, data set name and default columns, so it must be
	 * set by the constructor or setDataset first.
	 */
	private DataSetHandle dataset;
	
	/**
	 * Created on first use by getModelAdapter and reused afterwards.
	 */
	private IModelAdapter adapter;

	/**
	 * Lets subclasses that take their data set from elsewhere skip the data set argument.
	 */
	protected QueryBuilder( )
	{

	}

	public QueryBuilder( DataSetHandle dataset )
	{
		this.dataset = dataset;
	}
	/**
	 * Set max rows.
	 * 
	 * @param maxRows
	 *            Max fetched rows
	 */
	public void setMaxRows( int maxRows )
	{
		this.maxRows = maxRows;
	}

	/**
	 * Set starting row.
	 * 
	 * @param startingRow
	 *            result starting row
	 */

	public void setStartingRow( int startingRow )
	{
		this.startingRow = startingRow;
	}


	/**
	 * Set result distinct.
	 * 
	 * @param distinctValue
	 *            result distinct
	 */

	public void setDistinctValue( boolean distinctValue )
	{
		this.distinctValue = distinctValue;
	}


	/**
	 * Sets selected columns in query.
	 * 
	 * @param selectColumns
	 *            selected columns
	 */

	public void setSelectColumns( String[] selectColumns )
	{
		this.selectColumns = selectColumns;
	}

	public void setDataset( DataSetHandle dataset )
	{
		this.dataset = dataset;
	}

	public void setFilters( IFilterDefinition[] filters )
	{
		this.filters = filters;
	}
	
	public void setSorts( ISortDefinition[] sorts )
	{
		this.sorts = sorts;
	}
	
	/**
	 * True only for a dotted name on a linked data model data set whose dot is not the first
	 * character: "date.year" qualifies, ".year" does not.
	 */
	protected boolean isTimeDimension( String column )
	{
		if ( column.indexOf( "." ) > 0
				&& dataset instanceof LinkedDataModelDataSetHandle )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the expression here instead of through QueryUtil so dotted names become nested member
	 * accesses; the binding keeps the full dotted name.
	 */
	protected void addBinding( IQueryDefinition query, String column )
			throws DataException
	{
		String exprString = null;
		// String.split drops trailing empty parts, so "date." yields one part and takes the
		// single-name path with the whole column.
		String[] columnHierarchy = column.split( "\\." );
		if ( columnHierarchy.length == 1 )
		{
			exprString = ExpressionUtil.createDataSetRowExpression( column );
		}
		else
		{
			// For example "date.year" splits into date and year and becomes
			// dataSetRow["date"]["year"].
			exprString = createJSDataSetRowExpression( columnHierarchy );
		}
		ScriptExpression expr = new ScriptExpression( exprString );
		IBinding binding = new Binding( column, expr );
		query.addBinding( binding );
	}
		
	protected String createJSDataSetRowExpression( String[] rowName )
	{
		StringBuilder builder = new StringBuilder( "dataSetRow" );
		for ( String rowNameSection : rowName )
		{
			builder.append( createJSExprComponent( rowNameSection ) );
		}
		return builder.toString( );
	}
	
	protected String createJSExprComponent( String value )
	{
		// Each part is trimmed and escaped for a JavaScript string literal; a null part gives an
		// empty key.
		return "[\"" + ( value == null ? "" : JavascriptEvalUtil.transformToJsConstants( value.trim( ) ) ) + "\"]";
	}
	
	/**
	 * Bindings are added before filters and sorts so existBindings already knows which referenced
	 * names still need one.
	 */
	public QueryDefinition build(  ) throws DataException
	{
		QueryDefinition query = new QueryDefinition( );
		query.setName( String.valueOf( dataset.getID( ) ) );
		query.setDataSetName( dataset.getQualifiedName( ) );
		query.setDistinctValue( distinctValue );
		query.setStartingRow( startingRow );
		query.setMaxRows( maxRows );
		boolean autoBinding = false;
		Set<String> existBindings = new HashSet<String>( );
		// Null selects every data set column; an empty array adds no selected bindings, leaving
		// only those that filters or sorts reference.
		if ( selectColumns == null )
		{
			List<String> columnNames = org.eclipse.birt.report.engine.api.impl.QueryUtil.getColumnNames( dataset );
			for ( String column : columnNames )
			{
				if ( !existBindings.contains( column ) )
				{
					org.eclipse.birt.report.engine.api.impl.QueryUtil.addBinding( query, column );
					existBindings.add( column );
				}
			}
		}
		else
		{
			for ( String column : selectColumns )
			{
				if ( !existBindings.contains( column ) )
				{
					// Dotted time dimension names need nested access; all other names go through
					// QueryUtil.
					if ( isTimeDimension( column ) )
					{
						addBinding( query, column );
						existBindings.add( column );
					}
					else
					{
						org.eclipse.birt.report.engine.api.impl.QueryUtil.addBinding( query, column );
						existBindings.add( column );
					}
				}
			}
		}
		Set<String> referenced = new HashSet<String>( );
		if ( filters != null )
		{
			for ( IFilterDefinition filter : filters )
			{
				query.addFilter( filter );
				if ( !autoBinding )
				{
					IBaseExpression expr = filter.getExpression( );
					findReferencedColumns( referenced, expr );
				}
			}
		}
		if ( sorts != null )
		{
			for ( ISortDefinition sort : sorts )
			{
				query.addSort( (SortDefinition) sort );
				if ( !autoBinding )
				{
					findReferencedColumns( referenced, sort.getExpression( ) );
				}
			}
		}
		// Referenced names not yet bound get a binding through QueryUtil so the filter or sort can
		// resolve them.
		if ( !autoBinding && !referenced.isEmpty( ) )
		{
			for ( String col : referenced )
			{
				if ( !existBindings.contains( col ) )
				{
					org.eclipse.birt.report.engine.api.impl.QueryUtil.addBinding( query,
							col );
					existBindings.add( col );
				}
			}
		}
		return query;
	}


	/**
	 * Collects names into referenced only; dataSetRow references are not gathered.
	 */
	protected void findReferencedColumns( Set<String> referenced,
			IBaseExpression expr )
	{
		findReferencedColumns( referenced, null, expr );
	}
	
	/**
	 * Walks an expression tree, adding the names it references to referencedRows and, when
	 * referencedDSRows is non-null, its dataSetRow references to that set. Conditions are walked
	 * through their expression and both operands, collections through every member; a null
	 * expression or any other kind adds nothing.
	 */
	protected void findReferencedColumns( Set<String> referencedRows, Set<String> referencedDSRows,
			IBaseExpression expr )
	{
		if ( expr instanceof IScriptExpression )
		{
			IScriptExpression script = (IScriptExpression) expr;
			if ( script != null )
			{
				try
				{
					IScriptExpression jsExpr = script;
					// Expressions with script id "bre" are converted to JavaScript first, since
					// the extraction below reads JavaScript text.
					if ( "bre".equals( script.getScriptId( ) ) )
					{
						IModelAdapter adapter = getModelAdapter( );
						jsExpr = adapter.adaptJSExpression( script.getText( ), script.getScriptId( ) );
					}

					if ( jsExpr != null )
					{
						List<IColumnBinding> columns = ExpressionUtil.extractColumnExpressions( jsExpr.getText( ) );
						for ( IColumnBinding col : columns )
						{
							referencedRows.add( col.getResultSetColumnName( ) );
						}
						if ( referencedDSRows != null )
						{
							columns = ExpressionUtil.extractColumnExpressions( jsExpr.getText( ), "dataSetRow" );
							for ( IColumnBinding col : columns )
							{
								referencedDSRows.add( col.getResultSetColumnName( ) );
							}
						}
					}

				}
				catch ( BirtException e )
				{
					// expressions that cannot be parsed are skipped
				}
			}
		}
		else if ( expr instanceof IConditionalExpression )
		{
			IConditionalExpression condition = (IConditionalExpression) expr;
			findReferencedColumns( referencedRows, referencedDSRows, condition.getExpression( ) );
			findReferencedColumns( referencedRows, referencedDSRows, condition.getOperand1( ) );
			findReferencedColumns( referencedRows, referencedDSRows, condition.getOperand2( ) );
		}
		else if ( expr instanceof IExpressionCollection )
		{
			IExpressionCollection exprs = (IExpressionCollection) expr;
			Collection<IBaseExpression> collection = exprs.getExpressions( );
			for ( Iterator<IBaseExpression> i = collection.iterator( ); i
					.hasNext( ); )
			{
				findReferencedColumns( referencedRows, referencedDSRows, i.next( ) );
			}
		}
	}

	
	/**
	 * One adapter per builder, created lazily in direct presentation mode and shared by
	 * findReferencedColumns and subclasses.
	 */
	protected IModelAdapter getModelAdapter( ) throws BirtException
	{
		if ( adapter == null )
		{
			adapter = new DataModelAdapter( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION ) );
		}
		return adapter;
	}

}
