/*
 * Prepares the presentation run for one dashboard gadget instead of a whole report. prepare reads
 * the gadget name from the task's GadgetRenderContext and finds that gadget in the report's
 * dashboard. It defines the data used inside that gadget's content element, then builds and
 * prepares the report's queries.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.context.GadgetRenderContext;
import com.obvivio.birt.report.engine.internal.ActuatePresentationEngine;
import com.obvivio.birt.report.engine.internal.dashboard.util.DashboardHelper;
import com.obvivio.birt.report.model.api.dashboard.DashboardHandle;
import com.obvivio.birt.report.model.api.dashboard.IGadgetContentHandle;
import com.obvivio.birt.report.model.api.dashboard.IGadgetItemHandle;

import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.dte.ReportQueryBuilder;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class DashboardPresentationEngine extends ActuatePresentationEngine
{
	public DashboardPresentationEngine( DataEngineFactory factory, ExecutionContext context,
			IDocArchiveReader reader, boolean needAccessFactTable )
			throws Exception
	{
		super( factory, context, reader, needAccessFactTable );
	}

	@Override
	public void prepare( Report report, Map appContext )
	{
		/*
		 * Only the content element of the target gadget needs to be prepared
		 */
		
		ReportDesignHandle rptHandle = report.getReportDesign( );
		// The execution context must be a GadgetRenderContext, because the cast fails for any
		// other context type.
		String gadgetName = ((GadgetRenderContext) getContext( ) ).getGadgetName( );
		IGadgetItemHandle gadgetItemHandle = DashboardHandle.getDashboard( rptHandle ).findGadgetItem( gadgetName );
		IGadgetContentHandle contentHandle = gadgetItemHandle.getContent( );
		DesignElementHandle elementHandle = (DesignElementHandle) contentHandle;
		DashboardHelper helper = new DashboardHelper( );
		// Data is defined in dteSession first, because the query builder and doPrepareQuery below
		// then work against that same session.
		helper.defineDataInsideElement( elementHandle, adapter, logger, context, dteSession );
			
		new ReportQueryBuilder( report, context, dteSession ).build( );
		doPrepareQuery( report, appContext );
	}
}
