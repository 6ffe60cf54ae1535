package com.obvivio.birt.report.engine.internal.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardExtractTask;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IGadgetHandler;
import com.obvivio.birt.report.engine.api.IQueryResultSet;
import com.obvivio.birt.report.engine.context.ActuateRunContext;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.script.internal.ReportContextImpl;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.junit.Test;

/**
 * Runs the gadgets t1 and t2 of the sales sample into a dashboard document, renders one and
 * extracts the data set "Sales" from it, as a caller does.
 */
public class DashboardTaskTest extends EngineTestCase
{
	/**
	 * The handler records each gadget name followed by its status, then "finish".
	 */
	private final List<String> events = new ArrayList<String>( );
	private String documentFile;
	private ActuateRunContext runContext;

	/**
	 * The sample design; a given open script replaces that of the data set "Sales".
	 */
	private IDashboardRunnable design( String openScript ) throws Exception
	{
		IDashboardRunnable runnable = engine.openDashboardDesign(
				sample( "sales.rptdesign" ), new HashMap<String, Object>( ) ); //$NON-NLS-1$
		if ( openScript != null )
		{
			( (ScriptDataSetHandle) ( (ReportDesignHandle) runnable
					.getDesignHandle( ) ).findDataSet( "Sales" ) ).setOpen( openScript ); //$NON-NLS-1$
		}
		return runnable;
	}

	/**
	 * Runs t1 and t2 into a new document, cancelling the given gadgets first, and opens it again.
	 */
	private IDashboardDocument run( IDashboardRunnable runnable,
			String region, String... cancelled ) throws Exception
	{
		return run( engine.createDashboardRunTask( ), runnable, region, cancelled );
	}

	private IDashboardDocument run( IDashboardRunTask task, IDashboardRunnable runnable,
			String region, String... cancelled ) throws Exception
	{
		documentFile = new File( folder.getRoot( ), "sales.rptdocument" ).getPath( ); //$NON-NLS-1$
		IDashboardDocument document = engine.createDashboardDocument( documentFile );
		task.setDashboardRunnable( runnable );
		task.setDashboardDocument( document );
		task.setParameterValue( "region", region ); //$NON-NLS-1$
		task.setGadget( new String[]{"t1", "t2"} ); //$NON-NLS-1$ //$NON-NLS-2$
		// With no gadgets to cancel this passes an empty array.
		task.cancelGadget( cancelled );
		task.setGadgetHandler( new IGadgetHandler( )
		{
			public void onGadget( String gadgetName, int status )
			{
				events.add( gadgetName + status );
			}

			public void finish( )
			{
				events.add( "finish" ); //$NON-NLS-1$
			}
		} );
		task.run( );
		task.close( );
		document.close( );
		// The document is closed and opened again, so callers check what was written rather than
		// what is in memory.
		return engine.openDashboardDocument( documentFile );
	}

	/**
	 * A run task whose context cancels the gadget cancelAt just after its name is set, and fails
	 * the build of the gadget failAt.
	 */
	private DashboardRunTask task( final String cancelAt, final String failAt )
	{
		// The overridden setup installs a context that cancels or fails one gadget; runContext
		// keeps it so a test can read the gadget name after the run.
		return new DashboardRunTask( (ActuateReportEngine) engine )
		{
			protected void setupExecutionContext( )
			{
				runContext = new ActuateRunContext( this )
				{
					public void setGadgetName( String name )
					{
						super.setGadgetName( name );
						// The cancel comes after the name is set, so the gadget has already
						// started when it is cancelled.
						if ( name.equals( cancelAt ) )
							cancelGadget( new String[]{name} );
					}

					public void optimizeExecution( )
					{
						// failAt is dereferenced for every gadget, so it must not be null.
						if ( failAt.equals( getGadgetName( ) ) )
							throw new IllegalStateException( failAt );
						super.optimizeExecution( );
					}
				};
				executionContext = runContext;
				executionContext.setReportContext( new ReportContextImpl( runContext ) );
			}
		};
	}

	private IDashboardRenderTask render( IDashboardDocument document,
			String gadget, File html ) throws Exception
	{
		IDashboardRenderTask task = engine.createDashboardRenderTask( );
		task.setDashboardDocument( document );
		task.setGadget( gadget );
		HTMLRenderOption option = new HTMLRenderOption( );
		option.setOutputFormat( "html" ); //$NON-NLS-1$
		option.setOutputFileName( html.getPath( ) );
		task.setRenderOption( option );
		return task;
	}

	private IDashboardExtractTask extractTask( IDashboardDocument document )
			throws Exception
	{
		IDashboardExtractTask task = engine.createDashboardExtractTask( );
		task.setDashboardDocument( document );
		task.setDataObject( "Sales" ); //$NON-NLS-1$
		return task;
	}

	@Test
	public void run( ) throws Exception
	{
		IDashboardDocument document = run( design( null ), null );
		// Each gadget reports 0 before its outcome (1 done, 2 cancelled, 3 failed by an
		// exception); "finish" comes once, last.
		assertEquals( Arrays.asList( "t10", "t11", "t20", "t21", "finish" ), events ); //$NON-NLS-1$
		List streams = new ArrayList( new ArchiveReader(
				( (DashboardDocument) document ).getArchive( ) ).listAllStreams( ) );
		// The document holds shared "/core" and "/design", and each gadget's core, content and
		// pages in a folder of its own name.
		assertTrue( streams.toString( ), streams.containsAll( Arrays.asList( "/core", //$NON-NLS-1$
				"/design", "/t1/core", "/t1/content/content.dat", "/t1/pages", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"/t2/core", "/t2/content/content.dat", "/t2/pages" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue( new RunStatusReader( (DashboardDocument) document )
				.getGenerationErrors( ).isEmpty( ) );
		document.close( );
	}

	@Test
	public void render( ) throws Exception
	{
		IDashboardDocument document = run( design( null ), null );
		File html = new File( folder.getRoot( ), "t1.html" ); //$NON-NLS-1$
		IDashboardRenderTask task = render( document, "t1", html ); //$NON-NLS-1$
		task.render( );
		// The sales table fits on one page.
		assertEquals( 1, task.getTotalPage( ) );
		task.close( );
		document.close( );
		String out = new String( Files.readAllBytes( html.toPath( ) ), "UTF-8" ); //$NON-NLS-1$
		assertTrue( out, out.contains( "East" ) && out.contains( "West" ) && out.contains( "North" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse( out, out.contains( "amount-" ) ); //$NON-NLS-1$
	}

	@Test
	public void extract( ) throws Exception
	{
		IDashboardDocument document = run( design( null ), null );
		IDashboardExtractTask task = extractTask( document );
		IQueryResultSet rows = (IQueryResultSet) task.extract( );
		IResultIterator it = rows.getIterator( );
		StringBuilder text = new StringBuilder( );
		while ( it.next( ) )
		{
			text.append( it.getValue( "region" ) ).append( it.getValue( "amount" ) ).append( ' ' ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		rows.close( );
		task.close( );
		document.close( );
		// Region and amount are concatenated in data set order, e.g. "East100".
		assertEquals( "East100 West200 North300 ", text.toString( ) ); //$NON-NLS-1$
	}

	/**
	 * Statuses of a gadget whose data set fails and of one cancelled before the run; rendering
	 * the failed one, or rendering without a document, throws; counting or rendering a gadget the
	 * run did not write throws the failure to open it.
	 */
	@Test
	public void failedAndCancelledGadgets( ) throws Exception
	{
		// Region is null, the data set's open script throws, and t2 is cancelled before the run.
		IDashboardDocument document = run( design( "throw new Error('boom');" ), null, "t2" ); //$NON-NLS-1$ //$NON-NLS-2$
		// Errors the context collects leave the gadget done (1); only an exception out of its
		// run gives 3.
		assertEquals( Arrays.asList( "t10", "t11", "t20", "t22", "finish" ), events ); //$NON-NLS-1$
		// A cancelled gadget writes no core stream.
		assertFalse( new ArchiveReader( ( (DashboardDocument) document ).getArchive( ) )
				.exists( "/t2/core" ) ); //$NON-NLS-1$
		try
		{
			render( document, "t1", new File( folder.getRoot( ), "t1.html" ) ).render( ); //$NON-NLS-1$ //$NON-NLS-2$
			fail( );
		}
		catch ( EngineException ex )
		{
			// Rendering t1 fails with its data set's error, not with a generic message.
			assertTrue( ex.getMessage( ), ex.getMessage( ).contains( "boom" ) ); //$NON-NLS-1$
		}
		// t3 was never run; creating the task succeeds, and the failure only comes when the gadget
		// is opened.
		IDashboardRenderTask task = render( document, "t3", new File( folder.getRoot( ), "t3.html" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			task.getTotalPage( );
			fail( );
		}
		catch ( EngineException ex )
		{
			assertTrue( ex.getCause( ) instanceof EngineException );
		}
		try
		{
			task.render( );
			fail( );
		}
		catch ( EngineException ex )
		{
			assertTrue( ex.getCause( ) instanceof EngineException );
		}
		document.close( );
		try
		{
			// A render task with no document fails before any gadget is looked up.
			engine.createDashboardRenderTask( ).render( );
			fail( );
		}
		catch ( EngineException ex )
		{
			assertEquals( Messages.getString( Messages.DASHBOARD_DOCUMENT_NOT_SET ), ex.getMessage( ) );
		}
	}

	/**
	 * A gadget cancelled once its name is set is skipped as cancelled, with no builder; a gadget
	 * whose build throws still ends, so no gadget name is left current.
	 */
	@Test
	public void cancelledAndFailedWhileRunning( ) throws Exception
	{
		IDashboardDocument document = run( task( "t1", "t2" ), design( null ), null ); //$NON-NLS-1$ //$NON-NLS-2$
		// t1 is cancelled while running (2), and t2 fails in its build (3); the run still goes on
		// to "finish".
		assertEquals( Arrays.asList( "t10", "t12", "t20", "t23", "finish" ), events ); //$NON-NLS-1$
		assertNull( runContext.getGadgetName( ) );
		document.close( );
	}

	/**
	 * The run's parameters reach a render and an extract of its document; extract( option )
	 * writes CSV.
	 */
	@Test
	public void parametersAndCsv( ) throws Exception
	{
		// The open script takes the region from the run's parameter, so the only row comes from
		// "South".
		IDashboardDocument document = run( design( "i = 0; regions = [params[\"region\"].value];" ), "South" ); //$NON-NLS-1$ //$NON-NLS-2$
		IDashboardRenderTask render = render( document, "t1", new File( folder.getRoot( ), "t1.html" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		render.render( );
		// The render task never sets region itself; the value comes from the document the run
		// wrote.
		assertEquals( "South", render.getParameterValues( ).get( "region" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		render.close( );
		IDashboardExtractTask task = extractTask( document );
		DataExtractionOption option = new DataExtractionOption( );
		option.setOutputFormat( "csv" ); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		option.setOutputStream( out );
		task.extract( option );
		task.close( );
		document.close( );
		// Carriage returns are dropped so the expected CSV holds on any line ending.
		assertEquals( "region,amount\nSouth,100\n", out.toString( "UTF-8" ).replace( "\r", "" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
