/*
 * Data engine for runs that write to a document archive. Before the standard preparation, it
 * defines each linked data model that has at least one client as a data set in the data session.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.dte.DataGenerationEngine;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ActuateGenerationEngine extends DataGenerationEngine
{

	public ActuateGenerationEngine( DataEngineFactory factory,
			ExecutionContext context, IDocArchiveWriter archive )  throws Exception {
		super(factory, context, archive);
	}

	@Override
	public void prepare(Report report, Map appContext)
	{
		ReportDesignHandle rptHandle = report.getReportDesign( );
		List<LinkedDataModelHandle> linkedDataModelList = LinkedDataModelHandle.getAllLinkedDataModels( rptHandle );
		for ( int i = 0; i < linkedDataModelList.size( ); i++ )
		{ 
			LinkedDataModelHandle linkedDataModel = linkedDataModelList.get( i );
			// Models with no clients are skipped, so no data set is defined for them.
			if ( linkedDataModel.clientsIterator( ).hasNext( ) )
			{
				try {
				adapter.defineDataSet( LinkedDataModelDataSetHandle.create( linkedDataModel ),
						dteSession);
				} catch (BirtException be)
				{
					// A failure on one model is logged and recorded on the context against that
					// model, and the loop moves on, so prepare itself does not throw and
					// super.prepare still runs.
					logger.log(Level.SEVERE, be.getMessage(), be);
					context.addException(linkedDataModel, be);
				}
			}
		}
		super.prepare(report, appContext);
	}

}
