package com.obvivio.birt.report.engine.executor;

import com.obvivio.birt.report.engine.content.impl.GadgetReportContent;
import com.obvivio.birt.report.engine.context.ActuateRunContext;
import com.obvivio.birt.report.engine.ir.GadgetReport;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.executor.ReportExecutor;

/**
 * Run side of a gadget: executes the gadget report the context parsed for its current gadget.
 * Its content is a single-page GadgetReportContent with no table of contents.
 */
public class GadgetReportExecutor extends ReportExecutor
{

	public GadgetReportExecutor( ActuateRunContext context )
	{
		super( context );
	}

	/**
	 * No report item is executed in this method; it only sets up the content and prepares the
	 * data.
	 */
	public IReportContent execute( ) throws BirtException
	{
		// The parsed report must be a GadgetReport; anything else throws ClassCastException here.
		reportContent = new GadgetReportContent( (GadgetReport) report );
		reportContent.setExecutionContext( context );
		// The content is bound to the context before the data is prepared, and the execution is
		// optimized only after both steps.
		context.setReportContent( reportContent );
		// The dashboard data engine prepares only the data of the current gadget.
		context.getDataEngine( ).prepare( report, context.getAppContext( ) );
		context.optimizeExecution( );
		return reportContent;
	}
}
