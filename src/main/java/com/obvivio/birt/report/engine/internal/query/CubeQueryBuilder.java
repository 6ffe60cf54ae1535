/*
 * Builds a data-engine cube query definition from a report-design cube handle. Callers configure
 * select columns, filters and sorts, either all at once or one by one, and then call build. build
 * loads the cube element factory by reflection, adds the filters and cloned sorts, and resolves a
 * data-mart cube to the cube it points at. It then models every level, level attribute and measure
 * with one binding each. From the names that the select columns, filters and sorts use, it adds
 * the chosen levels to a single row edge along with their bindings and the chosen measures, and
 * points the cloned sorts at the query's own level objects. levelMap is filled in the constructor
 * and resolves the "dimension.level" names given to addFilter and addSort.
 */
package com.obvivio.birt.report.engine.internal.query;

import com.obvivio.birt.report.engine.api.ICubeQueryBuilder;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.model.api.DataMartCubeHandle;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.CubeSortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.DimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeElementFactory;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeSortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionCompiler;
import org.eclipse.birt.data.engine.olap.util.OlapExpressionUtil;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.model.api.LevelAttributeHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;

/**
 * Configuration lives in mutable fields that build reads on each call, so changing select columns,
 * filters or sorts between builds changes the next query.
 */
public class CubeQueryBuilder implements
		ICubeQueryBuilder
{

	/**
	 * The design cube as given. levelMap is built from this handle directly, while build takes its
	 * level and measure model from the cube this handle resolves to through data marts.
	 */
	private CubeHandle cubeHandle;
	/**
	 * Entries are "dimension.level", "dimension.level.attribute" or a measure name. When this is
	 * null or empty, the query takes every level and measure.
	 */
	private String[] selectColumns;
	
	/**
	 * Stays null until setFilters or the first addFilter; addFilter replaces the array with a copy
	 * one element longer.
	 */
	private IFilterDefinition[] filters; 
	/**
	 * Same growth rule as filters. build works on clones, so the target levels stored here are
	 * never reassigned by a build.
	 */
	private ISortDefinition[] sorts;
	/**
	 * Both flags only matter when no select columns are given. getUsedBinding can switch
	 * enableLevelAttributes on, and the flag then stays set.
	 */
	private boolean enableLevelDisplaylName = false;
	private boolean enableLevelAttributes = false;
	
	// level reference name to ILevelDefinition, populated in the constructor
	private Map<String, ILevelDefinition> levelMap = new HashMap();
	
	
	/**
	 * levelMap is built here, so addFilter and addSort only know the levels the handle has at
	 * construction time.
	 */
	public CubeQueryBuilder( CubeHandle cubeHandle )
	{
		this.cubeHandle = cubeHandle;
		populateLevelMap(cubeHandle);
	}
	
	/**
	 * @param enableLevelDisplaylName the enableLevelDisplaylName to set
	 */
	public void setEnableLevelDisplayName(boolean enableLevelDisplaylName) {
		this.enableLevelDisplaylName = enableLevelDisplaylName;
	}
	
	/**
	 * @param enableLevelAttributes the enableLevelAttributes to set
	 */
	public void setEnableLevelAttributes(boolean enableLevelAttributes) {
		this.enableLevelAttributes = enableLevelAttributes;
	}
	
	/**
	 * Keys each level as "dimension.level" under the cube's own hierarchy name, as createCubeQuery
	 * names it; only the first hierarchy of each dimension is read.
	 */
	private void populateLevelMap(CubeHandle cubeHandle) {
		List<DimensionHandle> dimensions = cubeHandle.getContents(CubeHandle.DIMENSIONS_PROP);
		// One buffer is reused, with its length reset per dimension and per level. For example,
		// dimension "Time" with levels "Year" and "Month" gives the keys "Time.Year" and
		// "Time.Month".
		StringBuffer sb = new StringBuffer();
		for (DimensionHandle dimension: dimensions) {
			List<HierarchyHandle> hiers = dimension.getContents(DimensionHandle.HIERARCHIES_PROP);
			// The assert is checked only when assertions are enabled. Otherwise extra hierarchies
			// are ignored, and a dimension with no hierarchy makes get(0) throw
			// IndexOutOfBoundsException.
			assert hiers.size() == 1;
			
			HierarchyHandle hierHandle = hiers.get(0); //one hierarchy assumed
			
			String dimensionName = dimension.getName();
			// These definitions are standalone objects, not part of any query. addFilter and
			// addSort attach them, and createCubeQuery later swaps sort targets by comparing
			// names.
			IDimensionDefinition dimDefn = new DimensionDefinition(dimensionName); 
			IHierarchyDefinition hierDefn = dimDefn.createHierarchy(hierHandle.getName());
			
			//build reference name of the level
			sb.setLength(0);
			sb.append(dimDefn.getName()).append('.');

			
			// Marks the end of "dimension." so each level name overwrites only the previous one.
			int length = sb.length();
			
			for (int i=0; i<hierHandle.getLevelCount(); i++) {
				LevelHandle level = hierHandle.getLevel(i);
				String levelName = level.getName();
				
				//build level reference
				sb.setLength(length);
				sb.append(levelName);
				
				// The dimension prefix keeps equal level names in different dimensions apart. A
				// repeated name within one hierarchy replaces the earlier entry.
				levelMap.put(sb.toString(), hierDefn.createLevel(levelName));
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.obvivio.birt.report.engine.api.ICubeQueryBuilder#setSelectColumns(java.lang.String[])
	 */
	public void setSelectColumns( String[] selectColumns )
	{
		this.selectColumns = selectColumns;
	}
	
	/* (non-Javadoc)
	 * @see com.obvivio.birt.report.engine.api.ICubeQueryBuilder#setFilters(org.eclipse.birt.data.engine.api.IFilterDefinition[])
	 */
	public void setFilters( IFilterDefinition[] filters )
	{
		this.filters = filters;
	}
	
	/* (non-Javadoc)
	 * @see com.obvivio.birt.report.engine.api.ICubeQueryBuilder#addFilter(java.lang.String, java.lang.String[], java.lang.Object[], org.eclipse.birt.data.engine.api.IBaseExpression)
	 */
	public void addFilter( String targetLevel, String[] axisQualifierLevel, Object[] axisQulifierValue, IBaseExpression expr )
	{
		// The target level is optional, and null gives a filter with no target. Every axis
		// qualifier name must resolve, or IllegalArgumentException is thrown before anything is
		// added. The qualifier values are passed through without checking their count.
		ILevelDefinition targetLevelDefn = targetLevel != null ?fetchLevelDefinition(targetLevel) : null;
		ILevelDefinition[] axisLevelDefn = null;
		if ( axisQualifierLevel != null && axisQualifierLevel.length > 0 )
		{
			axisLevelDefn = new ILevelDefinition[axisQualifierLevel.length];
			for( int i=0; i < axisLevelDefn.length; i++)
			{
				axisLevelDefn[i] = fetchLevelDefinition( axisQualifierLevel[i] );
			}
		}
		CubeFilterDefinition filter = new CubeFilterDefinition( expr, targetLevelDefn, axisLevelDefn, axisQulifierValue );
		// Each call allocates a new array, so an array passed to setFilters is replaced and never
		// written into. For example, two existing filters become a three-element array with the
		// new filter at index 2.
		if ( filters == null )
		{
			filters = new IFilterDefinition[]{filter};
		}
		else
		{
			int size = filters.length;
			IFilterDefinition[] temp = new IFilterDefinition[size+1];
			System.arraycopy( filters, 0, temp, 0, size );
			temp[size] = filter;
			filters = temp;
		}
	}
	
	/**
	 * This is an exact, case-sensitive lookup of the "dimension.level" key. A null or unknown name
	 * throws IllegalArgumentException.
	 */
	private ILevelDefinition fetchLevelDefinition(String targetLevel)
	{
		ILevelDefinition level = levelMap.get( targetLevel );
		if ( level == null )
		{
			throw new IllegalArgumentException( String.format("The specified level '%s' does not exist!",targetLevel) );
		}
		return level;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.report.engine.api.ICubeQueryBuilder#addSort(java.lang.String, java.lang.String[], java.lang.Object[], org.eclipse.birt.data.engine.api.IScriptExpression, int, int, com.ibm.icu.util.ULocale)
	 */
	public void addSort( String targetLevel, String[] axisQualifierLevel, Object[] axisQulifierValue, IScriptExpression expr,
			int sortDirection, int sortStrength, ULocale locale )
	{
		// Unlike addFilter, the target level is required here, so a null or unknown name throws.
		ILevelDefinition targetLevelDefn = fetchLevelDefinition( targetLevel );
		ILevelDefinition[] axisLevelDefn = null;
		if ( axisQualifierLevel != null && axisQualifierLevel.length > 0 )
		{
			axisLevelDefn = new ILevelDefinition[axisQualifierLevel.length];
			for( int i=0; i < axisLevelDefn.length; i++)
			{
				axisLevelDefn[i] = fetchLevelDefinition( axisQualifierLevel[i] );
			}
		}
		CubeSortDefinition sort = new CubeSortDefinition();
		sort.setTargetLevel( targetLevelDefn );
		sort.setAxisQualifierLevels( axisLevelDefn );
		sort.setAxisQualifierValues( axisQulifierValue );
		sort.setExpression( expr );
		sort.setSortDirection( sortDirection );
		sort.setSortStrength( sortStrength );
		sort.setSortLocale( locale );
		
		// Sorts grow by copying one element at a time, in call order, as filters do.
		if ( sorts == null )
		{
			sorts = new ISortDefinition[]{sort};
		}
		else
		{
			int size = sorts.length;
			ISortDefinition[] temp = new ISortDefinition[size+1];
			System.arraycopy( sorts, 0, temp, 0, size );
			temp[size] = sort;
			sorts = temp;
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.report.engine.api.ICubeQueryBuilder#setSorts(org.eclipse.birt.data.engine.api.ISortDefinition[])
	 */
	public void setSorts( ISortDefinition[] sorts )
	{
		// This replaces every sort, including those appended earlier by addSort.
		this.sorts = sorts;
	}
	
	//create cube query factory.
	private ICubeElementFactory getCubeFactory() throws BirtException
	{
		try
		{
			// The factory class is looked up by name at run time. Any failure, such as a missing
			// class or a failed instantiation, is rethrown as an EngineException with the cause
			// attached.
			Class factoryClass =
				Class.forName("org.eclipse.birt.data.engine.olap.impl.query.CubeElementFactory");
			return (ICubeElementFactory)factoryClass.newInstance();
		}
		catch( Exception ex )
		{
			throw new EngineException(
					Messages.getString( Messages.CAN_NOT_INITALIZE,
						       	"org.eclipse.birt.data.engine.olap.impl.query.CubeElementFactory" ), ex );
		}
	}
	
	/**
	 * Follows the data-mart indirection until a cube that is not a data-mart cube is reached. Each
	 * step needs the data mart to be loaded and its data object to be found, otherwise an
	 * EngineException naming the data-mart URL is thrown.
	 */
	private CubeHandle getDataMartCubeHandle( CubeHandle cubeHandle ) throws BirtException
	{
		if (cubeHandle instanceof DataMartCubeHandle)
		{
			DataMartCubeHandle dmCube =(DataMartCubeHandle) cubeHandle;
			DataMartDataSourceHandle dmDataSource = (DataMartDataSourceHandle) dmCube.getDataSource( );
			
			DataMartHandle dmHandle = dmDataSource.getDataMart( );
			if (dmHandle == null)
			{
				throw new EngineException( Messages.getString( Messages.CAN_NOT_LOAD_DATAMART_DESIGN_WITH_URL,
								dmDataSource.getDataMartURL( ) ) );
			}
			
			String dmObject = dmCube.getDataObject( );
			CubeHandle cubeDefn = dmHandle.findCube( dmObject );
			if (cubeDefn == null)
			{
				throw new EngineException( Messages.getString( Messages.CAN_NOT_FIND_DATAOBJECT_FROM_DATAMART_URL,
								dmObject, dmDataSource.getDataMartURL( ) ) );
			}

			// The recursion is needed because the cube found in a data mart may itself be a
			// data-mart cube.
			return getDataMartCubeHandle(cubeDefn);
		}
		return cubeHandle;
	}
	
	//create a cube that represents the model.
	private void createGrossCube(CubeHandle cubeHandle, HashMap<String, IBinding> grossBindings, Cube cube)
	{
		// Only the first hierarchy of each dimension is read, matching populateLevelMap. Each
		// level and its binding are recorded together, so every level in the cube model has a
		// binding of the same name in grossBindings.
		List<DimensionHandle> dimensions = cubeHandle.getContents( CubeHandle.DIMENSIONS_PROP );
		if (dimensions != null)
		{
		StringBuilder sb = new StringBuilder();
		for (DimensionHandle dimension: dimensions)
		{
			List<HierarchyHandle> hiers = dimension.getContents(DimensionHandle.HIERARCHIES_PROP);
			assert hiers.size() == 1;
			// The buffer is reset so each dimension starts its names from an empty prefix.
			sb.setLength(0);
			
			String dmName = dimension.getName();
			sb.append(dmName).append(".");
			
			HierarchyHandle hierHandle = hiers.get(0); //one hierarchy assumed
			String hiName = hierHandle.getName( );
			
			int len = sb.length();
			for (int i=0; i<hierHandle.getLevelCount(); i++)
			{
				sb.setLength(len);
				LevelHandle level = hierHandle.getLevel(i);
				String levelName = level.getName();
				sb.append(levelName);
				
				cube.addLevel( dmName, hiName, levelName );
				
				String bindingName = sb.toString();
				Binding binding = null;
				// Linked data model levels read a data-set row value. When the dimension and level
				// names differ, ["level"] is appended; for example, dimension "Region" with level
				// "City" gets Region's row expression followed by ["City"].
				if ( cubeHandle instanceof LinkedDataModelCubeHandle )
				{
					ScriptExpression expr = new ScriptExpression( ExpressionUtil.createDataSetRowExpression( dmName ));
					if (!dmName.equals(levelName))
					{
						expr.setText( expr.getText() + "[\"" + levelName +"\"]");
					}
					binding = new Binding(bindingName, expr );
				}
				else
				{
					binding = new Binding(bindingName,
							new ScriptExpression(ExpressionUtil.createJSDimensionExpression( dmName, levelName )));
				}
				// Only level bindings get a data type, adapted from the model type; attribute and
				// measure bindings keep the default.
				binding.setDataType( DataAdapterUtil.adaptModelDataType( level.getDataType( )));
				grossBindings.put(bindingName, binding);

				// add auto generate level attribute binding
				int levelEnd = sb.length( );
				Iterator itr = level.attributesIterator( );
				while (itr.hasNext( ))
				{
					LevelAttributeHandle attr = (LevelAttributeHandle) itr.next( );
					sb.setLength( levelEnd );
					String attrName = attr.getName( );
					sb.append( "." ).append( attrName );
					String attrBindingName = sb.toString( );
					// The dimension always exists at this point because addLevel was called for it
					// just above.
					cube.addLevelAttribute( dmName, hiName, levelName, attrName );
					IBinding attrBinding = new Binding( attrBindingName,
							new ScriptExpression( ExpressionUtil.createJSDimensionExpression( dmName, levelName, attrName)));
					grossBindings.put( attrBindingName, attrBinding );
				}

				// create LevelAttribute which reference to "DisplayName"
				// the DisplayName attribute binding is only created when
				// the level has a display column.
				if ( hasDisplayAttribute( level ) )
				{
					sb.setLength( levelEnd );
					sb.append( "." ).append( "DisplayName" );
					String attrBindingName = sb.toString( );
					IBinding attrBinding = new Binding( attrBindingName,
							new ScriptExpression( ExpressionUtil.createJSDimensionExpression(
									dmName, levelName, "DisplayName" ) )
					);
					grossBindings.put( attrBindingName, attrBinding );
				}
			}
		}
		}
		
		// create measure
		List<MeasureGroupHandle> measureGroups = cubeHandle.getContents(CubeHandle.MEASURE_GROUPS_PROP);
		// Measures are keyed by their bare name. Cube.addMeasure drops a repeated name, while
		// grossBindings keeps the binding for that name written last.
		for (MeasureGroupHandle measureGroup: measureGroups)
		{
			List<MeasureHandle> measures = measureGroup.getContents(MeasureGroupHandle.MEASURES_PROP);
			for (MeasureHandle measure: measures)
			{
				String measureName = measure.getName();
				
				cube.addMeasure(measureName);

				IBinding binding = new Binding( measureName, 
						new ScriptExpression(ExpressionUtil.createJSMeasureExpression(measureName)));
				grossBindings.put( measureName, binding );
			}
		}
	}
	
	/**
	 * Returns true only when the display column property is non-null and not blank after trimming,
	 * so "  " gives false.
	 */
	private boolean hasDisplayAttribute( LevelHandle level )
	{
		String value = level.getStringProperty( org.eclipse.birt.report.model.elements.interfaces.ITabularLevelModel.DISPLAY_COLUMN_NAME_PROP );
		if (value != null)
		{
			value = value.trim( );
			if (value.length( ) > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	// decide which bindings are used by analyzing the sorts, filters and select columns.
	private List<String> getUsedBinding(Collection<IBinding> grossBindings, Cube cube)
	{
		// The result has no duplicates and keeps first-seen order: select columns, then names
		// referenced by filters, then names referenced by sorts.
		List<String> used = new ArrayList<String>();
		List<IBinding> bindings = null;
		
		if ( selectColumns != null )
		{
			for ( String column: selectColumns )				
			{
				if (!used.contains(column))
					used.add(column);
				
				// a selected level attribute column enables
				// the generation of all level attributes.
				String[] s = column.split("\\.",3); 
				if ( s.length == 3 )
				{
					// Here the build is always partial, because a select column was listed, so the
					// flag takes effect in later builds that have no select columns.
					setEnableLevelAttributes(true); 
					// if the column is dimension.level.DisplayName 
					// it should be mapped to the level binding.
					if ( !"DisplayName".equals( s[2]))
					{
						// Adds the levels of that dimension in hierarchy order up to and including
						// s[1]. For example, "Time.Month.Name" with levels Year, Month and Day
						// adds "Time.Year" and "Time.Month". If s[1] matches no level, every level
						// is added; if the dimension is unknown, none are.
						CubeDimension dimension = cube.getDimension(s[0]);
						if ( dimension != null )
						{
							for ( Iterator levelIterator = dimension.levels.iterator(); levelIterator.hasNext() ; )
							{
								String levelName = (String)levelIterator.next();
								// levelName should be added
								if ( !used.contains( s[0] +"." +levelName) )
									used.add( s[0] +"." +levelName );
								if ( levelName.equals( s[1]) )
									break;
							}										
						}
					}
					else
					{
						// "Time.Month.DisplayName" maps to "Time.Month", the text before the last
						// dot. Unlike other attributes, its ancestor levels are not added.
						if ( !used.contains( column.substring( 0 , column.lastIndexOf('.')) ) )
							used.add( column.substring( 0 , column.lastIndexOf('.')) );
					}
				}
			}
		}
		
		if (filters != null)
		{
			// The copy is made once and shared by the filter and sort passes as the binding list
			// for the expression compiler.
			if (bindings == null)
			{
				bindings = new ArrayList<IBinding>(grossBindings); 
			}
			
			for (IFilterDefinition filter: filters)
			{
				IBaseExpression expr = filter.getExpression();
				_addUsedBinding(expr,bindings,used );				
			}
		}
		
		if (sorts != null)
		{
			if (bindings == null)
			{
				bindings = new ArrayList<IBinding>(grossBindings);
			}
			
			for (ISortDefinition sort: sorts)
			{
				IScriptExpression expr = sort.getExpression();
				if (expr != null)
				{
					addUsedBinding(expr, bindings, used);
				}
			}
		}		
		return used;
	}
	
	/**
	 * Walks the expression tree. A conditional contributes its main expression and both operands,
	 * and a collection contributes each member. Null and other expression types add nothing.
	 */
	protected void _addUsedBinding(IBaseExpression expr, List<IBinding> bindings, List<String> used)
	{
		if ( expr == null )
		{
			return;
		}
		if ( expr instanceof IScriptExpression )
		{
			addUsedBinding((IScriptExpression)expr, bindings, used);
		}
		else if ( expr instanceof IConditionalExpression )
		{
			IConditionalExpression condition = (IConditionalExpression)expr;
			_addUsedBinding( condition.getExpression(), bindings, used );
			_addUsedBinding( condition.getOperand1(), bindings, used );
			_addUsedBinding( condition.getOperand2(), bindings, used );
		}
		else if ( expr instanceof IExpressionCollection )
		{
			IExpressionCollection exprs = (IExpressionCollection)expr;
			Collection<IBaseExpression> collection = exprs.getExpressions( );
			Iterator<IBaseExpression> i = collection.iterator( );
			while( i.hasNext() )
			{
				_addUsedBinding( i.next(), bindings, used );
			}
		}
	}
	
	/**
	 * Only expressions that reference the "data" object are examined. Any dimension levels they
	 * reach through the bindings are added as "dimension.level". When none are found, the column
	 * names extracted from the text are added instead, and a parse failure there adds nothing.
	 */
	private void addUsedBinding(IScriptExpression expr, List<IBinding> bindings, List<String> used)
	{
		try
		{
			//Optimize Binding
			if ( OlapExpressionCompiler.getReferencedScriptObject( expr, "data" ) != null )
			{
				Set dls = OlapExpressionCompiler.getReferencedDimLevel( expr, bindings );
				if ( dls != null && !dls.isEmpty( ) )
				{
					Iterator itr = dls.iterator( );
					// Every referenced dimension level is recorded.
					while ( itr.hasNext( ) )
					{
						DimLevel dl = (DimLevel) itr.next( );
						if (!used.contains( dl.getDimensionName( ) + "." + dl.getLevelName( ) ))
							used.add( dl.getDimensionName( ) + "." + dl.getLevelName( ) );
					}
				}
				else
				{
					try
					{
						// Column names are added exactly as written. They match a grossBindings
						// key only when the expression uses a level, attribute or measure binding
						// name.
						List<IColumnBinding> columns = ExpressionUtil.extractColumnExpressions( expr.getText( 
								), "data" );

						for ( IColumnBinding col : columns )
						{
							String column = col.getResultSetColumnName( );
							if ( column != null && !used.contains( column.toString( ) ) )
								used.add( column.toString( ) );
						}
					}
					catch ( BirtException e1 )
					{					
					}
				}
			}
		} 
		// fall back to the target dimension level of the expression.
		catch ( DataException ex )
		{
			try {
				// If the compiler throws, the target dimension level is parsed from the expression
				// text instead. A second failure leaves used unchanged.
				DimLevel dl = OlapExpressionUtil.getTargetDimLevel(expr.getText());
				if (!used.contains(dl.getDimensionName() + "." + dl.getLevelName()))
					used.add(dl.getDimensionName() + "." + dl.getLevelName());
			} catch (DataException ex2) {
				//do nothing
			}
		}
	}
	
	//find the select columns, and add level attributes to the query.
	private void createCubeQuery(ICubeQueryDefinition query, Cube cube, List<String> usedBindings, HashMap<String, IBinding> grossBindings, CubeSortDefinition[] sorts, String[] sortBindings)
	{
		// Every chosen level goes on this one row edge; no column edge is created.
		IEdgeDefinition edge = query.createEdge(ICubeQueryDefinition.ROW_EDGE);
		// partial is true only when there are select columns and at least one used name. Only then
		// is the query limited to the names in usedBindings.
		boolean partial = false;
		
		if (selectColumns!=null && selectColumns.length!=0)
		{
			if (usedBindings!=null && usedBindings.size()>0)
				partial = true;
		}
		else
		{
			partial = false;
		}
		
		if (cube.dimensions != null)
		{
			// With no select columns, partial is false and the loop runs once, adding every level
			// of every dimension.
			for (String columnName : partial ? usedBindings : Collections.singletonList(""))
			{
				// Each used name triggers a full scan of the cube model, adding only the level or
				// attribute with exactly that name. In full mode the name is "", which equals no
				// binding name, so only !partial and the flags decide.
				StringBuilder sb = new StringBuilder();
				IDimensionDefinition dimDefn = null;
				IHierarchyDefinition hirDefn = null;
				ILevelDefinition levelDef = null;
				
				for (CubeDimension dimension: cube.dimensions)
				{
					// dimDefn is reset per dimension so that a definition found for one dimension
					// is never reused for another.
					sb.setLength(0);
					dimDefn = null;
					hirDefn = null;
					sb.append(dimension.name).append('.');
					
					int len = sb.length();
					for (String level: dimension.levels)
					{
						sb.setLength(len);
						sb.append(level);
						
						String bindingName = sb.toString();
						
						if( !partial || columnName.equals(bindingName) )
						{
							// a dimension already on the edge, from an earlier used column, takes
							// this level too
							for ( IDimensionDefinition edgeDim : edge.getDimensions( ) )
							{
								// The first edge dimension with this name wins. index 0 is its
								// only hierarchy, because createDimension below creates exactly
								// one.
								if ( dimDefn == null && edgeDim.getName( ).equals( dimension.name ) )
								{
									dimDefn = edgeDim;
									hirDefn = edgeDim.getHierarchy( ).get( 0 );
								}
							}
							if (dimDefn == null)
							{
								dimDefn = edge.createDimension(dimension.name);
								hirDefn = dimDefn.createHierarchy(dimension.hiName);
							}
							
							// Linked data model levels are named by the full binding name, such as
							// "Geo.City"; other cubes use the bare level name, such as "City".
							if ( cubeHandle instanceof LinkedDataModelCubeHandle )
								levelDef = hirDefn.createLevel(bindingName);
							else
								levelDef = hirDefn.createLevel(level);
							
							// the data engine sorts an edge only by a level object of that edge, so
							// a sort whose target level names this level takes the query's own
							for ( int index = 0; sorts != null && index < sorts.length; index++ )
							{
								// A levelMap target matches on bare level, hierarchy and dimension
								// names, so "Time.Month" from addSort is replaced by the Month
								// level just created here.
								ILevelDefinition target = sorts[index].getTargetLevel( );
								if ( target != null && target.getName( ).equals( level )
										&& target.getHierarchy( ).getName( ).equals( dimension.hiName )
										&& target.getHierarchy( ).getDimension( ).getName( ).equals( dimension.name ) )
									sorts[index].setTargetLevel( levelDef );
							}
							
							// The binding exists because createGrossCube registered a binding
							// under every level name it put in the cube model.
							IBinding binding = grossBindings.get(bindingName);
							query.addBinding(binding);
						}
						
						// This runs even when the level itself was skipped. In partial mode, an
						// attribute column adds only its attribute here, and its level arrives in
						// a later pass because getUsedBinding also listed the level.
						int levelEnd = sb.length( );
						CubeLevel cubeLevel = dimension.levelMap.get( level );
						if ( cubeLevel != null )
						{
							Collection<String> attributes = cubeLevel.attributes;
							if ( attributes != null )
							{
								for ( String attr : attributes )
								{
									sb.setLength( levelEnd );
									sb.append( "." ).append( attr );
									String attrBindingName = sb.toString( );
									// In full mode, all attributes are added when the flag is on.
									// In partial mode, only the exact selected attribute is added.
									if ( ( enableLevelAttributes && !partial )
											|| columnName.equals( attrBindingName ) )
									{
										IBinding attrBinding = grossBindings.get( attrBindingName );
										if ( attrBinding != null )
											query.addBinding( attrBinding );
									}
								}
							}
						}
						
						// create LevelAttribute which reference to "DisplayName"
						sb.setLength( levelEnd );
						sb.append( "." ).append( "DisplayName" );
						String attrBindingName = sb.toString( );
						// The binding exists only for levels with a display column, so for the
						// other levels nothing is added even when the flag is on.
						if ( (enableLevelDisplaylName && !partial)
								|| columnName.equals( attrBindingName ) )
						{
							IBinding attrBinding = grossBindings.get( attrBindingName );
							if ( attrBinding != null )
								query.addBinding( attrBinding );
						}
						// A cloned sort without a target level takes the level whose binding its
						// expression references, once that level is created here; sorts and
						// sortBindings are indexed together and have the same length.
						if ( sorts != null && ( !partial || columnName.equals( bindingName ) ) )
						{
							// sortBindings is non-null whenever sorts is, since build derives both
							// from the same clones. The condition matches the one that created
							// levelDef, so levelDef is this level's own object. For example, a
							// sortBindings entry "Time.Year" gives that sort the Year level.
							for( int index = 0; index<sortBindings.length; index ++ )
							{
								if ( sorts[index].getTargetLevel() == null && bindingName.equals(sortBindings[index]))
									sorts[index].setTargetLevel( levelDef );
							}
						}
					}
				}
			}
		}
		
		if (cube.measures != null)
		{
			for (String measure: cube.measures)
			{
				// In partial mode, a measure is added only when a select column, filter or sort
				// named it; in full mode, every measure is added.
				if(partial && usedBindings.contains(measure)==false)
					continue;
				IBinding binding = grossBindings.get(measure);
				query.addBinding(binding);
			}
		}
	}
	
	
	public ICubeQueryDefinition build() throws BirtException
	{
		// Each build makes a new factory and a new query, and rebuilds the whole binding model.
		ICubeElementFactory cubeFactory = getCubeFactory( );
		ICubeQueryDefinition cubeQuery = cubeFactory.createCubeQuery( cubeHandle.getName( ));
		
		if (filters != null)
		{
			for (IFilterDefinition filter: filters)
			{
				cubeQuery.addFilter( filter );
			}
		}
		
		CubeSortDefinition[] clonedSorts = null;
		if (sorts != null)
		{
			// The clones are added to the query now and receive their target levels later in
			// createCubeQuery, so the objects in the query are the ones updated.
			clonedSorts = cloneSorts(sorts);
			for (ISortDefinition sort: clonedSorts)
			{
				cubeQuery.addSort( sort );
			}
		}

		// Resolution happens after the filters and sorts are attached. The query keeps the
		// original cube's name, while levels and bindings come from the resolved cube.
		CubeHandle dmCubeHandle = getDataMartCubeHandle(cubeHandle);

		HashMap<String, IBinding> grossBindings = new HashMap<String, IBinding>();
		Cube grossCube = new Cube();
		createGrossCube(dmCubeHandle, grossBindings, grossCube);
		List<String> usedBindings = getUsedBinding(grossBindings.values(), grossCube);
		
		String[] sortBindings = this.getSortBindings( grossBindings.values( ), clonedSorts );
		
		createCubeQuery(cubeQuery, grossCube, usedBindings, grossBindings, clonedSorts, sortBindings);
		
		return cubeQuery;
	}

	/**
	 * Collects the bindings referenced by the sort expressions.
	 */
	private String[] getSortBindings( Collection<IBinding> grossBindings, ISortDefinition[] sorts )
	{
		// Returns null when there are no sorts; otherwise, for each sort, the first binding name it
		// references, or null when it references none, so the result lines up with sorts.
		if ( sorts == null )
			return null;
		// Holds one entry per sort, so the result indexes the same way as sorts.
		List<String> used = new ArrayList<String>();
		if ( sorts != null )
		{			
			List<IBinding> bindings = new ArrayList<IBinding>(grossBindings);
			
			for (ISortDefinition sort: sorts)
			{
				IScriptExpression expr = sort.getExpression();
				// A fresh list per sort keeps only this sort's references. When it reaches several
				// levels, which one comes first follows the iteration order of the set the
				// compiler returns.
				List<String> sortUsed = new ArrayList<String>();
				if (expr != null)
				{
					addUsedBinding(expr, bindings, sortUsed);
				}
				used.add(sortUsed.isEmpty() ? null : sortUsed.get(0));
			}
		}	
		return used.toArray( new String[0] );
	}
	
	/**
	 * Copies the expression, or the column when there is no expression, plus direction, locale and
	 * strength. Cube-specific fields are copied only from an ICubeSortDefinition, so a plain
	 * sort's clone has no target level until createCubeQuery assigns one from sortBindings.
	 */
	private CubeSortDefinition[] cloneSorts( ISortDefinition[] sorts )
	{
		CubeSortDefinition[] nSorts = new CubeSortDefinition[sorts.length];
		for (int index = 0; index<sorts.length; index++)
		{
			CubeSortDefinition nSort = new CubeSortDefinition();
			ISortDefinition sort = sorts[index];
			if (sort.getExpression() !=null)
			{
				nSort.setExpression( sort.getExpression());
			}
			else
			{
				nSort.setColumn( sort.getColumn() );
			}
			nSort.setSortDirection( sort.getSortDirection());
			nSort.setSortLocale( sort.getSortLocale());
			nSort.setSortStrength( sort.getSortStrength());
			if (sort instanceof ICubeSortDefinition)
			{
				ICubeSortDefinition cubeSort = (ICubeSortDefinition)sort;
				nSort.setAxisQualifierLevels( cubeSort.getAxisQualifierLevels());
				nSort.setAxisQualifierValues( cubeSort.getAxisQualifierValues());
				nSort.setTargetLevel(cubeSort.getTargetLevel());
			}
			nSorts[index] = nSort;
		}
		return nSorts;
	}
	/**
	 * Dimensions and measures are kept in first-added order, which createCubeQuery follows when
	 * adding levels. Lookups by name are linear scans.
	 */
	private static class Cube 
	{
		Collection<CubeDimension> dimensions = new ArrayList<CubeDimension>();
		Collection<String> measures = new ArrayList<String>(); 
		
		void addMeasure(String name)
		{
			if(measures.contains(name)==false)
				measures.add(name);
		}

		/**
		 * A dimension is created by its first level, and the hierarchy name given at that point is
		 * kept.
		 */
		void addLevel(String dmName, String hiName, String levelName) 
		{
			CubeDimension dm = getDimension(dmName);
			if (dm == null)
			{
				dm = new CubeDimension();
				dm.name = dmName;
				dm.hiName = hiName;
				dimensions.add(dm);
			}
			
			dm.addLevel(levelName);
		}

		/**
		 * An unknown dimension is silently ignored.
		 */
		void addLevelAttribute( String dmName, String hiName,
				String levelName, String attribute )
		{
			CubeDimension dm = getDimension( dmName );
			if (dm != null)
			{
				dm.addLevelAttribute( levelName, attribute );
			}
		}

		CubeDimension getDimension( String name )
		{
			for (CubeDimension dimension: dimensions)
			{
				if (dimension.name.equals(name))
				{
					return dimension;
				}
			}
			return null;
		}
	}
	
	/**
	 * levels keeps the hierarchy order without duplicates. levelMap holds only the levels that
	 * have attributes, so a lookup for any other level returns null.
	 */
	private static class CubeDimension 
	{
		String name;
		String hiName;
		Collection<String> levels = new ArrayList<String>();
		
		Map<String, CubeLevel> levelMap = new HashMap<String, CubeLevel>();

		void addLevel(String level)
		{
			if(levels.contains(level)==false)
				levels.add(level);
		}

		void addLevelAttribute( String level, String attribute )
		{
			CubeLevel cubeLevel = levelMap.get( level );

			if ( cubeLevel == null )
			{
				cubeLevel = new CubeLevel();
				levelMap.put( level, cubeLevel );
			}
			cubeLevel.addAttribute( attribute );
		}
	}

	private static class CubeLevel 
	{

		Collection<String> attributes = new ArrayList<String>();

		/**
		 * Unlike levels and measures, attributes are not checked for duplicates.
		 */
		void addAttribute( String attribute )
		{
			attributes.add( attribute );
		}

	}
}
