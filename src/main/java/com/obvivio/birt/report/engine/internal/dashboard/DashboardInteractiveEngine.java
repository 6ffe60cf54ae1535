package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.internal.ActuateInteractiveEngine;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.dte.DteMetaInfoIOUtil;
import org.eclipse.birt.report.engine.data.dte.ReportQueryBuilder;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.ir.Report;

/**
 * Interactive engine of a dashboard run over the data of an earlier document. Each gadget reads
 * its result-set hierarchy from its own folder of that document and writes the updated one to
 * its folder of the new document.
 */
public class DashboardInteractiveEngine extends ActuateInteractiveEngine
		implements
			IDashboardDataEngine
{

	public DashboardInteractiveEngine( DataEngineFactory factory,
			ExecutionContext context, IDocArchiveReader archiveReader,
			IDocArchiveWriter archiveWriter ) throws Exception
	{
		super( factory, context, archiveReader, archiveWriter );
	}

	/**
	 * Nothing is read or opened at the root: startGadget does it per gadget.
	 */
	protected void initialize( )
	{
	}

	/**
	 * Only the data used inside the current gadget's content is defined before its queries are
	 * prepared.
	 */
	public void prepare( Report report, Map appContext )
	{
		// Same definition step as the generation engine, so both engines define the same data for
		// a gadget.
		DashboardGenerationEngine.defineGadgetData( context, adapter, logger,
				dteSession );
		new ReportQueryBuilder( report, context, dteSession ).build( );
		doPrepareQuery( report, appContext );
	}

	public void startGadget( String gadgetId ) throws EngineException
	{
		try
		{
			// The earlier hierarchy is loaded from the gadget's folder of the read document first,
			// so updateMetaInfo can carry its entries forward.
			loadDteMetaInfo( new GadgetArchiveReader( reader, gadgetId ) );
			// The new hierarchy goes to the snap stream of the gadget's folder in the written
			// document. The generation engine drops that stream when it writes the gadget again.
			dos = new DataOutputStream( new GadgetArchiveWriter( gadgetId,
					writer )
					.createRandomAccessStream( DashBoardDocumentConstants.DATA_SNAP_META_STREAM ) );
			DteMetaInfoIOUtil.startMetaInfo( dos );
		}
		catch ( IOException ex )
		{
			throw new EngineException( ex.getLocalizedMessage( ), ex );
		}
	}

	/**
	 * The gadget's earlier entries that its run did not replace are carried into its new
	 * hierarchy before the stream is closed.
	 */
	public void endGadget( String gadgetId ) throws EngineException
	{
		// Before the close, since it writes to dos.
		updateMetaInfo( );
		try
		{
			dos.close( );
			dos = null;
		}
		catch ( IOException ex )
		{
			throw new EngineException( ex.getLocalizedMessage( ), ex );
		}
	}
}
