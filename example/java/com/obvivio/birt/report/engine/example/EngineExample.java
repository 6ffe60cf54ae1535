/*
 * Command-line driver for the engine: it starts the BIRT platform with a default EngineConfig,
 * builds the engine through ActuateReportEngineFactory and picks one job by the first argument.
 * The dashboard job runs gadgets into a document file, then reopens that file to render one gadget
 * as HTML. The data mart job runs a design into a named storage, then reopens that storage to
 * extract one data object as CSV. The resources job lists what a design uses. Once the try block
 * is entered, the engine is destroyed and the platform shut down whatever the job does.
 */
package com.obvivio.birt.report.engine.example;

import com.obvivio.birt.report.engine.api.DashboardExtractionOption;
import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.birt.report.engine.api.IDatamartExtractTask;
import com.obvivio.birt.report.engine.api.IDatamartRunTask;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.api.IGadgetHandler;
import com.obvivio.birt.report.engine.api.IListResourceTask;
import com.obvivio.birt.report.engine.api.ResourceItem;
import com.obvivio.birt.report.engine.internal.ActuateReportEngineFactory;
import com.obvivio.birt.report.engine.internal.listresource.ListResourceTask;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * The caller's part: starts the BIRT platform, creates the engine through its factory and drives
 * one job of it on the files named on the command line.
 */
public class EngineExample
{
	public static void main( String[] args ) throws Exception
	{
		EngineConfig config = new EngineConfig( );
		// The platform is started before the factory is asked for an engine, and shut down only
		// after that engine is destroyed below.
		Platform.startup( config );
		// The cast requires the factory's engine to implement IActuateReportEngine.
		IActuateReportEngine engine = (IActuateReportEngine) new ActuateReportEngineFactory( )
				.createReportEngine( config );
		try
		{
			// Too few arguments throw ArrayIndexOutOfBoundsException inside the try, so the
			// finally block still tears the engine down; an unknown first argument only prints the
			// usage.
			if ( "dashboard".equals( args[0] ) ) //$NON-NLS-1$
				dashboard( engine, args[1], args[2], args[3], args[4] );
			else if ( "datamart".equals( args[0] ) ) //$NON-NLS-1$
				datamart( engine, args[1], args[2], args[3], args[4] );
			else if ( "resources".equals( args[0] ) ) //$NON-NLS-1$
				resources( engine, args[1] );
			else
				System.err.println( "usage: dashboard DESIGN DOCUMENT GADGET[,GADGET...] OUT.html | datamart DESIGN STORAGE DATAOBJECT OUT.csv | resources DESIGN" ); //$NON-NLS-1$
		}
		finally
		{
			engine.destory( );
			Platform.shutdown( );
		}
	}

	/**
	 * Runs the gadgets (names separated by commas) into the document, then renders the first one
	 * to HTML.
	 */
	static void dashboard( IActuateReportEngine engine, String design,
			String document, String gadgets, String output ) throws Exception
	{
		IDashboardRunTask runTask = engine.createDashboardRunTask( );
		runTask.setDashboardRunnable( engine.openDashboardDesign( design, null ) );
		IDashboardDocument doc = engine.createDashboardDocument( document );
		runTask.setDashboardDocument( doc );
		// Splitting "a,b" gives the gadgets a and b; String.split drops trailing empty strings, so
		// "a,b," gives the same two.
		runTask.setGadget( gadgets.split( "," ) ); //$NON-NLS-1$
		runTask.setGadgetHandler( new IGadgetHandler( )
		{
			public void onGadget( String gadgetName, int status )
			{
				System.out.println( "gadget " + gadgetName + ": " + status ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void finish( )
			{
			}
		} );
		runTask.run( );
		// Both the task and the document are closed before the same file is reopened for the
		// render step.
		runTask.close( );
		doc.close( );

		IDashboardRenderTask renderTask = engine.createDashboardRenderTask( );
		doc = engine.openDashboardDocument( document );
		renderTask.setDashboardDocument( doc );
		// Only the first listed gadget is rendered: for "a,b" that is a.
		renderTask.setGadget( gadgets.split( "," )[0] ); //$NON-NLS-1$
		HTMLRenderOption option = new HTMLRenderOption( );
		option.setOutputFormat( "html" ); //$NON-NLS-1$
		option.setOutputFileName( output );
		renderTask.setRenderOption( option );
		renderTask.render( );
		renderTask.close( );
		doc.close( );
		System.out.println( "wrote " + output ); //$NON-NLS-1$
	}

	/**
	 * Runs the data mart design into the storage, then extracts one data object from the storage to
	 * CSV.
	 */
	static void datamart( IActuateReportEngine engine, String design,
			String storage, String dataObject, String output ) throws Exception
	{
		IDatamartRunnable runnable = engine.openDatamartDesign( design, null );
		IDatamartRunTask runTask = engine.createDatamartRunTask( );
		runTask.setDatamartRunnable( runnable );
		// The storage is named by a string here and reopened by that same name for the extract
		// step.
		runTask.setDatamartStorage( storage );
		runTask.run( );
		runTask.close( );

		IDatamartStorage stored = engine.openDatamartStorage( storage );
		IDatamartExtractTask extractTask = engine.createDatamartExtractTask( );
		extractTask.setDatamartStorage( stored );
		extractTask.setDataObject( dataObject );
		DashboardExtractionOption option = new DashboardExtractionOption( );
		option.setOutputFormat( "csv" ); //$NON-NLS-1$
		// The stream is closed in the finally block even when extract throws; the task and the
		// storage are closed after it.
		OutputStream out = new FileOutputStream( output );
		try
		{
			option.setOutputStream( out );
			extractTask.extract( option );
		}
		finally
		{
			out.close( );
		}
		extractTask.close( );
		stored.close( );
		System.out.println( "wrote " + storage + " and " + output ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Lists the resources that the design uses.
	 */
	static void resources( IActuateReportEngine engine, String design )
			throws Exception
	{
		// The engine is cast to ReportEngine, so this job needs an engine of that class as well.
		IListResourceTask task = new ListResourceTask( (ReportEngine) engine );
		task.setReportDesign( design );
		task.execute( );
		for ( ResourceItem item : task.getResources( ) )
		{
			// Each line is the type, the name and the existence flag, separated by tabs.
			System.out.println( item.getResourceType( ) + "\t" //$NON-NLS-1$
					+ item.getResourceName( ) + "\t" + item.isExist( ) ); //$NON-NLS-1$
		}
		task.close( );
	}
}
