/*
 * Data engine for rendering from an existing report document archive. Like the generation and
 * interactive engines, it first registers each linked data model that has clients as a data set in
 * the session, then runs the base preparation.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.dte.DataPresentationEngine;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ActuatePresentationEngine extends DataPresentationEngine
{

	public ActuatePresentationEngine( DataEngineFactory factory,
			ExecutionContext context, IDocArchiveReader archive,
			boolean needAccessFactTable ) throws Exception
	{
		// needAccessFactTable receives the needCache flag that the factory was given.
		super(factory, context, archive, needAccessFactTable);
	}

	@Override
	public void prepare( Report report, Map appContext )
	{
		ReportDesignHandle rptHandle = report
				.getReportDesign( );
		List<LinkedDataModelHandle> linkedDataModelList = LinkedDataModelHandle.getAllLinkedDataModels( rptHandle );
		for ( int i = 0; i < linkedDataModelList.size( ); i++ )
		{
			LinkedDataModelHandle linkedDataModel = linkedDataModelList
					.get( i );
			// Only models with at least one client are defined; a failure is logged and stored on
			// the context for that model, and the remaining models and super.prepare still run.
			if ( linkedDataModel.clientsIterator( ).hasNext( ) )
			{
				try
				{
					adapter.defineDataSet( LinkedDataModelDataSetHandle.create( linkedDataModel ), dteSession );
				}
				catch ( BirtException be )
				{
					logger.log( Level.SEVERE, be.getMessage( ), be );
					context.addException( linkedDataModel, be );
				}
			}
		}
		super.prepare( report, appContext );
	}
}
