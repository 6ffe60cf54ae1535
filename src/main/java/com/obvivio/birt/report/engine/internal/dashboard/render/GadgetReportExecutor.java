/*
 * Executes a gadget report from previously generated content. The constructor wires the report,
 * content, context and an executor manager together, prepares the data engine and opens a reader
 * on the gadget input stream. Callers then pull one child executor per top-level design item, each
 * positioned at the reader's current offset. This continues until the items run out or the reader
 * returns -1.
 */
package com.obvivio.birt.report.engine.internal.dashboard.render;

import com.obvivio.birt.report.engine.content.impl.GadgetReportContent;
import com.obvivio.birt.report.engine.context.GadgetRenderContext;
import com.obvivio.birt.report.engine.ir.GadgetReport;

import java.io.IOException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.extension.IReportItemExecutor;
import org.eclipse.birt.report.engine.internal.document.v3.CachedReportContentReaderV3;
import org.eclipse.birt.report.engine.internal.document.v4.AbstractReportExecutor;
import org.eclipse.birt.report.engine.internal.document.v4.ExecutorManager;
import org.eclipse.birt.report.engine.internal.document.v4.ReportItemExecutor;
import org.eclipse.birt.report.engine.ir.MasterPageDesign;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;

public class GadgetReportExecutor extends AbstractReportExecutor
{
	protected GadgetReport report;
	protected GadgetReportContent content;
	protected long offset;
	protected int currentItem;
	protected int maxItem;

	public GadgetReportExecutor( GadgetRenderContext context )
			throws BirtException, IOException
	{
		report = context.getGadgetReport( );
		content = new GadgetReportContent( report );
		this.context = context;
		// The field above hides the superclass field of the same name, so both are set to the same
		// report.
		super.report = report;
		this.manager = new ExecutorManager( this );
		this.reportContent = content;

		content.setExecutionContext( context );
		context.setReportContent( content );

		currentItem = 0;
		maxItem = report.getContentCount( );
		dataEngine = context.getDataEngine( );
		dataEngine.prepare( report, context.getAppContext( ) );
		try
		{
			reader = new CachedReportContentReaderV3( reportContent, context
					.getGadgetInputStream( ), context );
			offset = reader.getRootOffset( );
		}
		catch ( IOException ex )
		{
			// Releases what the superclass holds before the I/O error is passed on to the caller.
			close( );
			throw ex;
		}
	}

	public void close( )
	{
		super.close( );
	}

	public IReportItemExecutor createPageExecutor( long pageNumber,
			MasterPageDesign pageDesign ) throws BirtException
	{
		// The page number is ignored, and every call returns a new placeholder executor bound to
		// this report's content.
		return new DummyMasterPageExecutor( manager, pageDesign, content );
	}

	public IReportContent execute( )
	{
		return content;
	}

	public IReportItemExecutor getNextChild( )
	{
		if ( hasNextChild( ) )
		{
			ReportItemDesign childDesign = report.getContent( currentItem );
			ReportItemExecutor childExecutor = manager.createExecutor( null,
					childDesign, offset );
			currentItem++;
			return childExecutor;
		}
		return null;
	}

	public boolean hasNextChild( )
	{
		if ( currentItem < maxItem )
		{
			// Besides answering, this refreshes offset, which getNextChild then uses to position
			// the child. A -1 from the reader ends iteration even if design items remain.
			offset = reader.getCurrentOffset( );
			if ( offset == -1 )
			{
				return false;
			}
			return true;
		}
		return false;
	}
}
