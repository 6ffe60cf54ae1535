package com.obvivio.birt.report.engine.task;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.CubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;
import com.obvivio.birt.report.engine.api.ICubeExtractionTask;
import com.obvivio.birt.report.engine.api.ICubeItem;
import com.obvivio.birt.report.engine.api.ICubeMetaData;
import com.obvivio.birt.report.engine.extension.CubeExtractionExtensionAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.report.engine.api.IEngineConfig;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cube extraction from a report document, as a caller runs it.
 */
public class CubeExtractionTaskTest extends EngineTestCase
{
	@ClassRule
	public static TemporaryFolder documents = new TemporaryFolder( );

	private static IReportDocument document;

	private static IReportDocument geoDocument;

	/**
	 * Runs src/test/resources/cube/sales-cube.rptdesign and geo-cube.rptdesign once each to a
	 * report document.
	 */
	@BeforeClass
	public static void runDocument( ) throws BirtException, IOException
	{
		document = run( "sales-cube" ); //$NON-NLS-1$
		geoDocument = run( "geo-cube" ); //$NON-NLS-1$
	}

	private static IReportDocument run( String name ) throws BirtException, IOException
	{
		String doc = documents.newFile( name + ".rptdocument" ).getAbsolutePath( ); //$NON-NLS-1$
		IRunTask run = engine.createRunTask( engine.openReportDesign( new File(
				"src/test/resources/cube/" + name + ".rptdesign" ).getAbsolutePath( ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
		run.run( doc );
		// The run task is closed before the document it wrote is opened.
		run.close( );
		return engine.openReportDocument( doc );
	}

	private static ICubeExtractionTask createTask( ) throws BirtException
	{
		ICubeExtractionTask task = (ICubeExtractionTask) engine.createEngineTask( "actuate.cubeExtract" ); //$NON-NLS-1$
		// Every task from here reads the sales-cube document. The mirror test sets geoDocument
		// itself.
		task.setReportDocument( document );
		return task;
	}

	@Test
	public void extractsTheCrosstabCube( ) throws BirtException
	{
		ICubeExtractionTask task = createTask( );
		List<?> cubes = task.getCubes( );
		assertEquals( 1, cubes.size( ) );
		assertEquals( "xtab", ( (ICubeItem) cubes.get( 0 ) ).getCubeName( ) ); //$NON-NLS-1$
		task.selectCube( "xtab" ); //$NON-NLS-1$
		task.setMaxRows( 2 );
		ICubeExtractionResultSet rs = task.extract( );
		// the binding "hidden" does not allow export
		assertEquals( "[region, amount]", columns( rs.getCubeMetaData( ) ).toString( ) ); //$NON-NLS-1$
		// East sums to 10 + 30 = 40.
		assertEquals( "[East=40, North=40, West=20]", rows( rs, "region" ).toString( ) ); //$NON-NLS-1$ //$NON-NLS-2$
		// The result set reports max rows 2, while the edge still yields all three regions.
		assertEquals( 2, rs.getMaxRows( ) );
		rs.close( );
		task.close( );
	}

	/**
	 * A cube of the design selected by its name is queried over all its levels and measures.
	 */
	@Test
	public void extractsADesignCubeByName( ) throws BirtException
	{
		ICubeExtractionTask task = createTask( );
		task.selectCube( "SalesCube" ); //$NON-NLS-1$
		ICubeExtractionResultSet rs = task.extract( );
		// A design cube names its columns dimension.level. The crosstab names them by its
		// bindings.
		assertEquals( "[Region.region, amount]", columns( rs.getCubeMetaData( ) ).toString( ) ); //$NON-NLS-1$
		assertEquals( "[East=40, North=40, West=20]", rows( rs, "Region.region" ).toString( ) ); //$NON-NLS-1$ //$NON-NLS-2$
		rs.close( );

		// the same task then extracts the crosstab's cube
		task.selectCube( "xtab" ); //$NON-NLS-1$
		rs = task.extract( );
		assertEquals( "[region, amount]", columns( rs.getCubeMetaData( ) ).toString( ) ); //$NON-NLS-1$
		assertEquals( "[East=40, North=40, West=20]", rows( rs, "region" ).toString( ) ); //$NON-NLS-1$ //$NON-NLS-2$
		rs.close( );
		task.close( );
	}

	/**
	 * The outputer of src/test/resources/plugin.xml is found by id and by format and gets the
	 * selected columns.
	 */
	@Test
	public void writesThroughACubeOutputer( ) throws BirtException
	{
		CubeExtractionOption option = new CubeExtractionOption( );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		option.setOutputStream( out );
		option.setExtension( "test.cubeColumns" ); //$NON-NLS-1$
		ICubeExtractionTask task = createTask( );
		task.selectCube( "xtab" ); //$NON-NLS-1$
		task.extract( option );
		// The outputer is found by its extension id and writes each column name followed by a
		// comma.
		assertEquals( "region,amount,", out.toString( ) ); //$NON-NLS-1$

		// Clears the stream, because the option and its stream are reused for the second run.
		out.reset( );
		// The extension id is cleared, so the outputer is found by the format. SelectedColumns
		// limits the output to amount.
		option.setExtension( null );
		option.setOutputFormat( "cubeColumns" ); //$NON-NLS-1$
		option.setOption( "SelectedColumns", new String[]{"amount"} ); //$NON-NLS-1$ //$NON-NLS-2$
		task = createTask( );
		task.selectCube( "xtab" ); //$NON-NLS-1$
		task.extract( option );
		assertEquals( "amount,", out.toString( ) ); //$NON-NLS-1$
	}

	/**
	 * Options left null take the engine's default render options, here the outputer's format.
	 */
	@Test
	public void writesThroughTheDefaultOutputerWithoutOptions( ) throws BirtException
	{
		RenderOption defaults = new RenderOption( );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		defaults.setOutputStream( out );
		defaults.setOutputFormat( "cubeColumns" ); //$NON-NLS-1$
		// This puts the defaults into the engine's shared config. The finally block removes them
		// so that later tests do not see them.
		engine.getConfig( ).getEmitterConfigs( ).put( IEngineConfig.DEFAULT_RENDER_OPTION, defaults );
		try
		{
			ICubeExtractionTask task = createTask( );
			task.selectCube( "xtab" ); //$NON-NLS-1$
			// The cast picks the overload that takes an option.
			task.extract( (IExtractionOption) null );
		}
		finally
		{
			engine.getConfig( ).getEmitterConfigs( ).remove( IEngineConfig.DEFAULT_RENDER_OPTION );
		}
		assertEquals( "region,amount,", out.toString( ) ); //$NON-NLS-1$
	}

	/**
	 * geoXtab's rows: East 2020, North 2021, West 2021; mirrored from the edge's second dimension
	 * Year, each region gets both years.
	 */
	@Test
	public void mirrorsFromALevelOfTheEdgesSecondDimension( ) throws Exception
	{
		CubeExtractionTask task = (CubeExtractionTask) engine.createEngineTask( "actuate.cubeExtract" ); //$NON-NLS-1$
		task.setReportDocument( geoDocument );
		task.selectCube( "geoXtab" ); //$NON-NLS-1$
		task.setMirrorStartingLevel( "Year.year" ); //$NON-NLS-1$
		ICubeExtractionResultSet rs = task.extract( );
		EdgeCursor edge = (EdgeCursor) rs.getCubeCursor( ).getOrdinateEdge( ).get( 0 );
		int count = 0;
		edge.beforeFirst( );
		while ( edge.next( ) )
		{
			count++;
		}
		// Three regions times both years, 2020 and 2021, gives 6 members.
		assertEquals( 6, count );
		rs.close( );
		task.close( );
	}

	private static List<String> columns( ICubeMetaData metaData ) throws BirtException
	{
		List<String> names = new ArrayList<String>( );
		// Cube metadata counts columns from 0, unlike the data engine's result metadata.
		for ( int i = 0; i < metaData.getColumnCount( ); i++ )
		{
			names.add( metaData.getColumnName( i ) );
		}
		return names;
	}

	/**
	 * The row edge's members with their amounts.
	 */
	private static List<String> rows( ICubeExtractionResultSet rs, String level )
			throws BirtException
	{
		List<String> rows = new ArrayList<String>( );
		try
		{
			ICubeCursor cursor = rs.getCubeCursor( );
			EdgeCursor edge = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
			edge.beforeFirst( );
			while ( edge.next( ) )
			{
				rows.add( cursor.getObject( level ) + "=" //$NON-NLS-1$
						+ ( (Number) cursor.getObject( "amount" ) ).intValue( ) ); //$NON-NLS-1$
			}
		}
		catch ( Exception ex )
		{
			// The cursor calls throw checked exceptions, which are wrapped here to keep the
			// BirtException signature.
			throw new BirtException( ex.getMessage( ), ex );
		}
		return rows;
	}

	/**
	 * Writes the names of the extracted columns to the option's stream.
	 */
	public static class ColumnsOutputer extends CubeExtractionExtensionAdapter
	{
		private OutputStream out;

		public void initialize( IReportContext context, ICubeExtractionOption option )
		{
			// Keeps the option's stream. output writes to it and never closes it.
			out = option.getOutputStream( );
		}

		public void output( ICubeExtractionResultSet cube ) throws BirtException
		{
			try
			{
				for ( String column : columns( cube.getCubeMetaData( ) ) )
				{
					// Uses the platform's default charset.
					out.write( ( column + "," ).getBytes( ) ); //$NON-NLS-1$
				}
			}
			catch ( IOException ex )
			{
				throw new BirtException( ex.getMessage( ), ex );
			}
		}
	}
}
