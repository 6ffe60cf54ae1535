package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.context.AcAbstractContext;
import com.obvivio.birt.report.engine.internal.ActuateGenerationEngine;
import com.obvivio.birt.report.engine.internal.dashboard.util.DashboardHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.engine.adapter.ModelDteApiAdapter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.dte.DteMetaInfoIOUtil;
import org.eclipse.birt.report.engine.data.dte.ReportQueryBuilder;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.model.api.DesignElementHandle;

/**
 * Generation engine shared by all gadgets of a dashboard run. The result sets go to the archive
 * root, while each gadget's result-set hierarchy goes to its own folder between startGadget and
 * endGadget.
 */
public class DashboardGenerationEngine extends ActuateGenerationEngine
		implements
			IDashboardDataEngine
{

	public DashboardGenerationEngine( DataEngineFactory factory,
			ExecutionContext context, IDocArchiveWriter archive )
			throws Exception
	{
		super( factory, context, archive );
	}

	/**
	 * No hierarchy stream at the root: startGadget opens one per gadget.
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
		// Defined before the query builder runs, so the data sets and cubes its queries use
		// already exist in the session.
		defineGadgetData( context, adapter, logger, dteSession );
		new ReportQueryBuilder( report, context, dteSession ).build( );
		doPrepareQuery( report, appContext );
	}

	/**
	 * Defines the data sets and cubes used inside the content of the context's current gadget;
	 * the interactive engine shares it.
	 */
	static void defineGadgetData( ExecutionContext context,
			ModelDteApiAdapter adapter, Logger logger,
			DataRequestSession dteSession )
	{
		// The context must be an AcAbstractContext, and its runnable a DashboardRunnable.
		String gadgetName = ( (AcAbstractContext) context ).getGadgetName( );
		DesignElementHandle content = (DesignElementHandle) ( (DashboardRunnable) context
				.getRunnable( ) ).getDashboardDesign( )
				.findGadgetItem( gadgetName ).getContent( );
		new DashboardHelper( ).defineDataInsideElement( content, adapter,
				logger, context, dteSession );
	}

	public void startGadget( String gadgetId ) throws EngineException
	{
		try
		{
			// Wraps the shared writer, so the streams below land in the gadget's folder.
			IDocArchiveWriter gadgetWriter = new GadgetArchiveWriter( gadgetId,
					writer );
			dos = new DataOutputStream( gadgetWriter
					.createRandomAccessStream( DashBoardDocumentConstants.DATA_META_STREAM ) );
			// The interactive engine writes a snap hierarchy. Any left from it is dropped, so the
			// gadget keeps only the hierarchy written now.
			if ( gadgetWriter.exists( DashBoardDocumentConstants.DATA_SNAP_META_STREAM ) )
			{
				gadgetWriter.dropStream( DashBoardDocumentConstants.DATA_SNAP_META_STREAM );
			}
			// startGadget and endGadget pair up: dos is replaced here, then closed and cleared in
			// endGadget.
			DteMetaInfoIOUtil.startMetaInfo( dos );
		}
		catch ( IOException ex )
		{
			throw new EngineException( ex.getLocalizedMessage( ), ex );
		}
	}

	public void endGadget( String gadgetId ) throws EngineException
	{
		try
		{
			// Closing ends this gadget's hierarchy stream; the next startGadget opens a new one.
			dos.close( );
			dos = null;
		}
		catch ( IOException ex )
		{
			throw new EngineException( ex.getLocalizedMessage( ), ex );
		}
	}
}
