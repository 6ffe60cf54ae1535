package com.obvivio.birt.report.engine.internal.query;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.ICubeQueryBuilder;
import com.obvivio.birt.report.engine.api.IQueryBuilder;
import com.obvivio.birt.report.engine.api.IQueryBuilderFactory;
import com.obvivio.birt.report.engine.api.QueryBuilderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.junit.Test;
import org.mozilla.javascript.Scriptable;

/**
 * The query builders, their queries run by BIRT's data engine as a caller does.
 */
public class QueryBuilderTest extends EngineTestCase
{
	private ReportDesignHandle geo;

	@Test
	public void buildsQueriesTheDataEngineRuns( ) throws Exception
	{
		IQueryBuilderFactory factory = QueryBuilderFactory.getInstance( );
		ReportDesignHandle design = open( new File( "src/test/resources/cube/sales-cube.rptdesign" ).getAbsolutePath( ) ); //$NON-NLS-1$
		DataRequestSession session = DataRequestSession.newSession( new DataSessionContext(
				DataSessionContext.MODE_DIRECT_PRESENTATION, design ) );

		// rows: East 10, West 20, East 30, North 40; max rows counts the rows that pass the filter
		IQueryBuilder builder = factory.createQueryBuilder( design.findDataSet( "Sales" ) ); //$NON-NLS-1$
		builder.setSelectColumns( new String[]{"amount"} ); //$NON-NLS-1$
		builder.setFilters( new IFilterDefinition[]{new FilterDefinition( new ScriptExpression( "row[\"amount\"] > 10" ) )} ); //$NON-NLS-1$
		SortDefinition sort = new SortDefinition( );
		sort.setExpression( "row[\"amount\"]" ); //$NON-NLS-1$
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		builder.setSorts( new ISortDefinition[]{sort} );
		builder.setStartingRow( 0 );
		// The rows that pass the filter, in data set order, are 20, 30 and 40. Max rows 2 keeps 20
		// and 30 before the descending sort, so 40 never appears.
		builder.setMaxRows( 2 );
		// A null result would mean the cap was applied after the sort.
		assertEquals( "[amount=30, amount=20]", rows( session, builder.build( ) ).toString( ) ); //$NON-NLS-1$

		// the dimension Region has the hierarchy RegionHierarchy; its members sorted by their amount
		ICubeQueryBuilder cubeBuilder = factory.createCubeQueryBuilder( design.findCube( "SalesCube" ) ); //$NON-NLS-1$
		// Select columns name levels as dimension.level. Measures are named plainly.
		cubeBuilder.setSelectColumns( new String[]{"Region.region", "amount"} ); //$NON-NLS-1$ //$NON-NLS-2$
		cubeBuilder.addSort( "Region.region", null, null, new ScriptExpression( "data[\"amount\"]" ), //$NON-NLS-1$ //$NON-NLS-2$
				ISortDefinition.SORT_ASC, -1, null );
		// Defined in the session so that the prepared cube query can find it.
		session.defineCube( design.findCube( "SalesCube" ) ); //$NON-NLS-1$
		// Summed by region: West 20, East 10 + 30 = 40, North 40. East and North tie at 40 and
		// come out in this order.
		assertEquals( "[Region.region=West amount=20.0, Region.region=East amount=40.0, Region.region=North amount=40.0]", //$NON-NLS-1$
				cells( session, cubeBuilder.build( ) ).toString( ) );

		// only the selected binding of the crosstab is exportable
		CrosstabReportItemHandle crosstab = (CrosstabReportItemHandle) ( (ExtendedItemHandle) design
				.findElement( "xtab" ) ).getReportItem( ); //$NON-NLS-1$
		CrosstabQueryBuilder crosstabBuilder = new CrosstabQueryBuilder( crosstab );
		// the crosstab has no column edge to clear
		crosstabBuilder.needColumnDimension( true );
		crosstabBuilder.setSelectColumns( new String[]{"region"} ); //$NON-NLS-1$
		List<String> exportable = new ArrayList<String>( );
		// Every binding of the crosstab query is visited, but only those marked exportable are
		// collected.
		for ( Object binding : crosstabBuilder.build( ).getBindings( ) )
		{
			if ( ( (IBinding) binding ).exportable( ) )
			{
				exportable.add( ( (IBinding) binding ).getBindingName( ) );
			}
		}
		assertEquals( "[region]", exportable.toString( ) ); //$NON-NLS-1$
		// Shut down before the next design is opened. The next session is bound to that design.
		session.shutdown( );

		// the listing's own binding: "amount-" + dataSetRow["amount"]
		design = open( sample( "sales.rptdesign" ) ); //$NON-NLS-1$
		session = DataRequestSession.newSession( new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION, design ) );
		builder = factory.createQueryBuilder( (ListingHandle) design.findElement( "t2" ) ); //$NON-NLS-1$
		builder.setSelectColumns( new String[]{"amount"} ); //$NON-NLS-1$
		// Here "amount" is the listing's binding, not the data set column. Values 100, 200 and 300
		// come back as "amount-" followed by the value.
		assertEquals( "[amount=amount-100, amount=amount-200, amount=amount-300]", rows( session, builder.build( ) ).toString( ) ); //$NON-NLS-1$
		session.shutdown( );
	}

	/**
	 * A filter on a data set column the listing does not select runs in an inner query; the
	 * result keeps only the selected columns.
	 */
	@Test
	public void filtersAListingOnAColumnItDoesNotSelect( ) throws Exception
	{
		ReportDesignHandle design = open( sample( "sales.rptdesign" ) ); //$NON-NLS-1$
		DataRequestSession session = DataRequestSession.newSession( new DataSessionContext(
				DataSessionContext.MODE_DIRECT_PRESENTATION, design ) );
		// the session defines the data set of the outer query only, which has none
		session.defineDataSource( session.getModelAdaptor( ).adaptDataSource( design.findDataSource( "Source" ) ) ); //$NON-NLS-1$
		session.defineDataSet( session.getModelAdaptor( ).adaptDataSet( design.findDataSet( "Sales" ) ) ); //$NON-NLS-1$
		IQueryBuilder builder = QueryBuilderFactory.getInstance( ).createQueryBuilder( (ListingHandle) design.findElement( "t2" ) ); //$NON-NLS-1$
		builder.setSelectColumns( new String[]{"amount"} ); //$NON-NLS-1$
		builder.setFilters( new IFilterDefinition[]{new FilterDefinition( new ScriptExpression( "dataSetRow[\"region\"] == \"West\"" ) )} ); //$NON-NLS-1$
		// Only the West row, 200, passes the filter. Region is not selected, so each row carries
		// amount alone.
		assertEquals( "[amount=amount-200]", rows( session, builder.build( ) ).toString( ) ); //$NON-NLS-1$
		session.shutdown( );
	}

	/**
	 * Two selected levels of one dimension make one dimension of the query's edge with both levels.
	 */
	@Test
	public void buildsOneDimensionForTwoLevelsOfIt( ) throws Exception
	{
		ICubeQueryDefinition query = geoBuilder( "Geo.region", "Geo.city", "amount" ).build( ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<String> dimensions = new ArrayList<String>( );
		for ( Object dimension : query.getEdge( ICubeQueryDefinition.ROW_EDGE ).getDimensions( ) )
		{
			List<String> levels = new ArrayList<String>( );
			for ( Object level : ( (IHierarchyDefinition) ( (IDimensionDefinition) dimension ).getHierarchy( ).get( 0 ) ).getLevels( ) )
			{
				levels.add( ( (ILevelDefinition) level ).getName( ) );
			}
			dimensions.add( ( (IDimensionDefinition) dimension ).getName( ) + levels );
		}
		// Year is not selected, so the edge has only Geo, with its levels in selection order.
		assertEquals( "[Geo[region, city]]", dimensions.toString( ) ); //$NON-NLS-1$
	}

	/**
	 * A filter on two levels brings both into a query that selects one of them.
	 */
	@Test
	public void keepsEveryLevelAFilterReferences( ) throws Exception
	{
		ICubeQueryBuilder builder = geoBuilder( "Geo.city", "amount" ); //$NON-NLS-1$ //$NON-NLS-2$
		builder.setFilters( new IFilterDefinition[]{new FilterDefinition( new ScriptExpression(
				"data[\"Geo.region\"] == \"East\" && data[\"Geo.city\"] != \"Boston\"" ) )} ); //$NON-NLS-1$
		// East has Boston 10 and Albany 30, and the filter keeps only Albany. Geo.region is not
		// selected but is brought in by the filter, after the selected columns.
		assertEquals( "[Geo.city=Albany Geo.region=East amount=30.0]", geoCells( builder ) ); //$NON-NLS-1$
	}

	/**
	 * A sort without a target level sorts the level it references; a sort that references none
	 * takes no level.
	 */
	@Test
	public void sortsTheLevelEachSortReferences( ) throws Exception
	{
		ICubeQueryBuilder builder = geoBuilder( "Geo.region", "Geo.city", "amount" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SortDefinition byCity = new SortDefinition( );
		byCity.setExpression( "data[\"Geo.city\"]" ); //$NON-NLS-1$
		byCity.setSortDirection( ISortDefinition.SORT_DESC );
		builder.setSorts( new ISortDefinition[]{byCity} );
		// Only the city level is sorted descending, so Boston comes before Albany within East.
		// Regions stay in ascending order.
		assertEquals( "[Geo.region=East Geo.city=Boston amount=10.0, Geo.region=East Geo.city=Albany amount=30.0, " //$NON-NLS-1$
				+ "Geo.region=North Geo.city=Chicago amount=40.0, Geo.region=West Geo.city=Denver amount=20.0]", //$NON-NLS-1$
				geoCells( builder ) );

		builder = geoBuilder( "Geo.region", "amount" ); //$NON-NLS-1$ //$NON-NLS-2$
		SortDefinition byColumn = new SortDefinition( );
		byColumn.setColumn( "amount" ); //$NON-NLS-1$
		SortDefinition byRegion = new SortDefinition( );
		byRegion.setExpression( "data[\"Geo.region\"]" ); //$NON-NLS-1$
		byRegion.setSortDirection( ISortDefinition.SORT_DESC );
		builder.setSorts( new ISortDefinition[]{byColumn, byRegion} );
		// West, North, East is the region sort's descending order. The sort on the amount column
		// names no level and leaves the order as it is.
		assertEquals( "[Geo.region=West amount=20.0, Geo.region=North amount=40.0, Geo.region=East amount=40.0]", //$NON-NLS-1$
				geoCells( builder ) );
	}

	/**
	 * A builder of the cube of src/test/resources/cube/geo-cube.rptdesign: Geo (region, city) and
	 * Year; rows East Boston 2020 10, West Denver 2021 20, East Albany 2020 30, North Chicago 2021 40.
	 */
	private ICubeQueryBuilder geoBuilder( String... columns ) throws Exception
	{
		// Replaces the shared design on every call. geoCells reads this field, so it must run
		// after the geoBuilder call whose cube it queries.
		geo = open( new File( "src/test/resources/cube/geo-cube.rptdesign" ).getAbsolutePath( ) ); //$NON-NLS-1$
		ICubeQueryBuilder builder = QueryBuilderFactory.getInstance( ).createCubeQueryBuilder( geo.findCube( "GeoCube" ) ); //$NON-NLS-1$
		builder.setSelectColumns( columns );
		return builder;
	}

	/**
	 * Each call runs in its own session. The finally block shuts it down even when execution
	 * throws.
	 */
	private String geoCells( ICubeQueryBuilder builder ) throws Exception
	{
		DataRequestSession session = DataRequestSession.newSession( new DataSessionContext(
				DataSessionContext.MODE_DIRECT_PRESENTATION, geo ) );
		session.defineCube( geo.findCube( "GeoCube" ) ); //$NON-NLS-1$
		try
		{
			return cells( session, builder.build( ) ).toString( );
		}
		finally
		{
			session.shutdown( );
		}
	}

	private static ReportDesignHandle open( String file ) throws Exception
	{
		return (ReportDesignHandle) engine.openReportDesign( file ).getDesignHandle( );
	}

	/**
	 * Each row as "column=value ..." over all the result's columns.
	 */
	private static List<String> rows( DataRequestSession session, IDataQueryDefinition query ) throws Exception
	{
		// Execute returns a base result type, which is cast to the query results of a plain query.
		IResultIterator it = ( (IQueryResults) session.execute( session.prepare( query, null ), null, (Scriptable) null ) )
				.getResultIterator( );
		IResultMetaData metaData = it.getResultMetaData( );
		List<String> rows = new ArrayList<String>( );
		while ( it.next( ) )
		{
			StringBuilder row = new StringBuilder( );
			// The result metadata counts columns from 1.
			for ( int i = 1; i <= metaData.getColumnCount( ); i++ )
			{
				row.append( i > 1 ? " " : "" ).append( metaData.getColumnName( i ) ).append( '=' ) //$NON-NLS-1$ //$NON-NLS-2$
						.append( it.getValue( metaData.getColumnName( i ) ) );
			}
			rows.add( row.toString( ) );
		}
		return rows;
	}

	/**
	 * Each member of the row edge as "binding=value ..." over all the query's bindings.
	 */
	private static List<String> cells( DataRequestSession session, ICubeQueryDefinition query ) throws Exception
	{
		ICubeCursor cursor = ( (ICubeQueryResults) session.execute( session.prepare( query, null ), null, (Scriptable) null ) )
				.getCubeCursor( );
		// The first ordinate edge is the row edge. Each next() moves the cursor to a member, so
		// getObject reads that member's values.
		EdgeCursor edge = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
		List<String> cells = new ArrayList<String>( );
		edge.beforeFirst( );
		while ( edge.next( ) )
		{
			StringBuilder cell = new StringBuilder( );
			for ( Object binding : query.getBindings( ) )
			{
				String name = ( (IBinding) binding ).getBindingName( );
				cell.append( cell.length( ) > 0 ? " " : "" ).append( name ).append( '=' ).append( cursor.getObject( name ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			cells.add( cell.toString( ) );
		}
		return cells;
	}
}
