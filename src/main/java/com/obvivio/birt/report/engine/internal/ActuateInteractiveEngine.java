/*
 * Data engine that reads stored document data and may also write to a second archive. Its prepare
 * defines each linked data model that has clients as a data set in the session, then delegates to
 * the base preparation.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.dte.DataInteractiveEngine;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ActuateInteractiveEngine extends DataInteractiveEngine
{

	public ActuateInteractiveEngine( DataEngineFactory factory,
			ExecutionContext context, IDocArchiveReader archiveReader,
			IDocArchiveWriter archiveWriter ) throws Exception
	{
		// The factory passes a null writer both for data extraction and when the context has no
		// document writer.
		super(factory, context, archiveReader, archiveWriter);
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
			if ( linkedDataModel.clientsIterator( ).hasNext( ) )
			{
				try
				{
					// Each model is defined independently; an exception is logged and attached to
					// the context under that model, and it does not stop the later models or the
					// base preparation.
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
