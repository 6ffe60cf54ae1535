package com.obvivio.birt.report.engine.internal.datamart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.IDatamartExtractTask;
import com.obvivio.birt.report.engine.api.IDatamartRunTask;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.api.IQueryResultSet;
import com.obvivio.birt.report.engine.api.IResultSetItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.script.ParameterAttribute;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.metadata.IPropertyType;
import org.eclipse.birt.report.model.metadata.MetaDataDictionary;
import org.junit.Test;

/**
 * Runs the sample data mart design into a storage and extracts its data objects, as a caller does.
 */
public class DatamartTaskTest extends EngineTestCase
{

	private IDatamartRunnable design( ) throws Exception
	{
		return engine.openDatamartDesign( sample( "sales.datadesign" ), null ); //$NON-NLS-1$
	}

	/**
	 * Every call gives the same path, so the run and the later opens use one file.
	 */
	private String storage( )
	{
		return new File( folder.getRoot( ), "sales.data" ).getPath( ); //$NON-NLS-1$
	}

	private List<String> run( String type ) throws Exception
	{
		IDatamartRunTask task = engine.createDatamartRunTask( );
		task.setDatamartRunnable( design( ) );
		task.setDatamartStorage( storage( ) );
		task.setParameterValue( "minAmount", 300 ); //$NON-NLS-1$
		if ( type != null )
		{
			// Only Regions is run, as a data set.
			task.setDataObject( "Regions", type ); //$NON-NLS-1$
		}
		task.run( );
		task.close( );
		// The file is opened read-only just to list what the run wrote.
		ArchiveFile af = new ArchiveFile( storage( ), "r" ); //$NON-NLS-1$
		List<String> entries = af.listEntries( "/" ); //$NON-NLS-1$
		af.close( );
		return entries;
	}

	@Test
	public void runStoresTheDesignParametersAndData( ) throws Exception
	{
		List<String> entries = run( null );
		assertTrue( entries.contains( "/core" ) ); //$NON-NLS-1$
		assertTrue( entries.contains( "/design" ) ); //$NON-NLS-1$
		// A full run writes "/QuRs1/DataSetData"; a run of Regions alone writes "/QuRs0" and no
		// "/QuRs1".
		assertTrue( entries.contains( "/QuRs1/DataSetData" ) ); //$NON-NLS-1$
		// written when the data session shuts down
		assertTrue( entries.contains( "/DataEngine/NamingRelation" ) ); //$NON-NLS-1$

		IDatamartStorage storage = engine.openDatamartStorage( storage( ) );
		try
		{
			assertEquals( 300, ( (ParameterAttribute) storage.getParameters( ).get( "minAmount" ) ).getValue( ) ); //$NON-NLS-1$
			// "Version:1" is what a single run into a new file leaves.
			assertEquals( "Version:1", storage.getVersion( ) ); //$NON-NLS-1$
			assertNotNull( storage.getDatamartRunnable( ).getDatamartDesign( ).findDataSet( "Orders" ) ); //$NON-NLS-1$
		}
		finally
		{
			storage.close( );
		}
	}

	@Test
	public void runSelectsOneDataObjectAndUpdatesOnlyIncrementalDesigns( ) throws Exception
	{
		List<String> entries = run( "DATASET" ); //$NON-NLS-1$
		assertTrue( entries.contains( "/QuRs0/DataSetData" ) ); //$NON-NLS-1$
		assertFalse( entries.contains( "/QuRs1/DataSetData" ) ); //$NON-NLS-1$

		IDatamartRunTask task = engine.createDatamartRunTask( );
		task.setDatamartRunnable( design( ) );
		task.setDatamartStorage( storage( ) );
		task.setUpdatable( true );
		try
		{
			// The refusal comes at run, not at setUpdatable.
			task.run( );
			fail( );
		}
		catch ( IllegalArgumentException ex )
		{
			// the sample does not enable incremental update
		}
		task.close( );
	}

	@Test
	public void extractReturnsTheSelectedRowsOfADataObject( ) throws Exception
	{
		IDatamartExtractTask task = engine.createDatamartExtractTask( );
		try
		{
			task.getDataObjects( );
			fail( );
		}
		catch ( NullPointerException ex )
		{
			// neither a runnable nor a storage is set
		}
		task.setDatamartRunnable( design( ) );
		List<String> objects = new ArrayList<String>( );
		for ( IResultSetItem item : task.getDataObjects( ) )
		{
			IResultMetaData meta = item.getResultMetaData( );
			objects.add( item.getResultSetName( ) + meta.getColumnCount( ) + meta.getColumnName( 0 ) + item.isCube( ) );
		}
		assertEquals( "[Orders2orderIdfalse, Regions1regionfalse]", objects.toString( ) ); //$NON-NLS-1$

		// orders 2..5 (minAmount), without 300 (filter), the first two (max rows), descending
		task.setParameterValue( "minAmount", 200 ); //$NON-NLS-1$
		task.setDataObject( "Orders" ); //$NON-NLS-1$
		task.selectColumns( new String[]{"amount"} ); //$NON-NLS-1$
		task.setFilters( new IFilterDefinition[]{new FilterDefinition( new ConditionalExpression( "row[\"amount\"]", //$NON-NLS-1$
				IConditionalExpression.OP_NE, "300" ) )} ); //$NON-NLS-1$
		SortDefinition sort = new SortDefinition( );
		sort.setColumn( "amount" ); //$NON-NLS-1$
		sort.setSortDirection( ISortDefinition.SORT_DESC );
		task.setSorts( new ISortDefinition[]{sort} );
		task.setMaxRows( 2 );
		IQueryResultSet rset = (IQueryResultSet) task.extract( );
		// selectColumns leaves "amount" as the only column.
		assertEquals( 1, rset.getMetaData( ).getColumnCount( ) );
		IResultIterator rows = rset.getIterator( );
		List<Object> amounts = new ArrayList<Object>( );
		while ( rows.next( ) )
		{
			amounts.add( rows.getValue( "amount" ) ); //$NON-NLS-1$
		}
		rset.close( );
		task.close( );
		// Max rows takes the first two filtered rows, 200 and 400, before the sort; sorting all
		// three first would give 500, 400.
		assertEquals( "[400, 200]", amounts.toString( ) ); //$NON-NLS-1$

		// The earlier task is closed, so a fresh one is made.
		task = engine.createDatamartExtractTask( );
		task.setDatamartRunnable( design( ) );
		assertEquals( "region\nEast\nWest\n", csv( task, "Regions" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		task.close( );
	}

	/**
	 * A storage lists the data objects it holds and gives each one's columns and rows as the design
	 * gives them with the same parameter values; an update stores one data object anew and keeps the other.
	 */
	@Test
	public void extractsFromAStorageWhatAnUpdateKeeps( ) throws Exception
	{
		// The first run stores Regions only.
		run( "DATASET" ); //$NON-NLS-1$
		IDatamartStorage storage = engine.openDatamartStorage( storage( ) );
		IDatamartExtractTask task = engine.createDatamartExtractTask( );
		task.setDatamartStorage( storage );
		// the listing leaves out Orders, which the storage does not hold yet
		assertEquals( "[Regions1region]", objects( task ) ); //$NON-NLS-1$
		assertEquals( "[region=East, region=West]", rows( task, "Regions" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals( "region\nEast\nWest\n", csv( task, "Regions" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		task.close( );
		storage.close( );

		// the update stores Orders, which the first run left out, after Regions
		IDatamartRunnable design = design( );
		// Without this boolean user property set to true, an updatable run throws
		// IllegalArgumentException as shown above.
		UserPropertyDefn update = new UserPropertyDefn( );
		update.setName( "enableIncrementalUpdate" ); //$NON-NLS-1$
		update.setType( MetaDataDictionary.getInstance( ).getPropertyType( IPropertyType.BOOLEAN_TYPE ) );
		design.getDatamartDesign( ).addUserPropertyDefn( update );
		design.getDatamartDesign( ).setProperty( "enableIncrementalUpdate", true ); //$NON-NLS-1$
		IDatamartRunTask run = engine.createDatamartRunTask( );
		run.setDatamartRunnable( design );
		run.setDatamartStorage( storage( ) );
		run.setUpdatable( true );
		// With minAmount 400 only orders 4 and 5 are kept.
		run.setParameterValue( "minAmount", 400 ); //$NON-NLS-1$
		run.setDataObject( "Orders", "DATASET" ); //$NON-NLS-1$ //$NON-NLS-2$
		run.run( );
		run.close( );

		IDatamartExtractTask fromDesign = engine.createDatamartExtractTask( );
		fromDesign.setDatamartRunnable( design( ) );
		fromDesign.setParameterValue( "minAmount", 400 ); //$NON-NLS-1$
		storage = engine.openDatamartStorage( storage( ) );
		task = engine.createDatamartExtractTask( );
		task.setDatamartStorage( storage );
		// Once updated, the storage lists the same objects the design gives.
		assertEquals( objects( fromDesign ), objects( task ) );
		assertEquals( "[orderId=4 amount=400, orderId=5 amount=500]", rows( task, "Orders" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals( rows( fromDesign, "Orders" ), rows( task, "Orders" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals( "[region=East, region=West]", rows( task, "Regions" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		task.close( );
		fromDesign.close( );
		storage.close( );
	}

	/**
	 * The data object extracted to CSV, with plain line ends.
	 */
	private static String csv( IDatamartExtractTask task, String dataObject ) throws Exception
	{
		task.setDataObject( dataObject );
		DataExtractionOption option = new DataExtractionOption( );
		option.setOutputFormat( "csv" ); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		option.setOutputStream( out );
		task.extract( option );
		// The bytes are decoded with the platform charset and carriage returns are dropped.
		return out.toString( ).replace( "\r", "" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Each data object as name, column count, first column.
	 */
	private static String objects( IDatamartExtractTask task ) throws Exception
	{
		List<String> objects = new ArrayList<String>( );
		for ( IResultSetItem item : task.getDataObjects( ) )
		{
			objects.add( item.getResultSetName( ) + item.getResultMetaData( ).getColumnCount( )
					+ item.getResultMetaData( ).getColumnName( 0 ) );
		}
		return objects.toString( );
	}

	/**
	 * Each row of the data object as "column=value ..." over all its columns.
	 */
	private static String rows( IDatamartExtractTask task, String dataObject ) throws Exception
	{
		task.setDataObject( dataObject );
		IQueryResultSet rset = (IQueryResultSet) task.extract( );
		IResultIterator it = rset.getIterator( );
		List<String> rows = new ArrayList<String>( );
		while ( it.next( ) )
		{
			StringBuilder row = new StringBuilder( );
			// Columns of the extract result are read from 1 to the column count.
			for ( int i = 1; i <= rset.getMetaData( ).getColumnCount( ); i++ )
			{
				String column = rset.getMetaData( ).getColumnName( i );
				row.append( i > 1 ? " " : "" ).append( column ).append( '=' ).append( it.getValue( column ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			rows.add( row.toString( ) );
		}
		rset.close( );
		return rows.toString( );
	}
}
