/*
 * Chooses which data engine serves a report execution and owns the shared datamart state kept in
 * the execution context's app context. createDataEngine first calls setupDataContext, then picks
 * an engine by task type, then by an engine the task supplies, and finally by whether a document
 * data source, a document writer or an existing report document is present. closeDataEngine undoes
 * the setup by closing the datamart repository and the datamart context factory that
 * setupDataContext stored.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.report.engine.api.IDatamartRepository;
import com.obvivio.birt.report.engine.context.ActuateRunContext;
import com.obvivio.birt.report.engine.context.GadgetRenderContext;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardDocument;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardGenerationEngine;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardInteractiveEngine;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardPresentationEngine;
import com.obvivio.birt.report.engine.internal.datamart.DteDatamartRepository;
import com.obvivio.birt.report.engine.internal.datamart.storage.DatamartContextFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentWriter;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.IDataEngine;
import org.eclipse.birt.report.engine.data.dte.AbstractDataEngine;
import org.eclipse.birt.report.engine.data.dte.DocumentDataSource;
import org.eclipse.birt.report.engine.data.dte.DteDataEngine;
import org.eclipse.birt.report.engine.executor.ExecutionContext;

/**
 * Manages all DataEngine's objects, shared objects.
 * <p>
 * It manages DataEngine's objects and relationship.
 */
public class ActuateDataEngineFactory extends DataEngineFactory
{

	/**
	 * Registers the datamart context factory in the application context and,
	 * when a datamart repository is supplied, sets up the data context and the
	 * user security.
	 * 
	 * @param context
	 * @throws BirtException
	 */
	public static void setupDataContext(ExecutionContext context) throws BirtException
	{
		Map<String, Object> appContext = context.getAppContext();
		// A new factory is stored on every call, replacing any earlier one; closeDataEngine closes
		// whatever is stored under this key.
		appContext.put("DATAMART_CONTEXT_FACTORY", new DatamartContextFactory(context));
		IDatamartRepository datamartRepository = (IDatamartRepository) appContext.get("com.obvivio.birt.report.engine.api.IDatamartRepository");
		if (datamartRepository != null)
		{
			IDataContext dataContext = (IDataContext) appContext.get("com.obvivio.birt.data.api.IDataContext");
			// An existing data context is reused, so a caller can supply its own; otherwise one is
			// created and shared through the app context.
			if (dataContext == null)
			{
				dataContext = new DteDataContext();
				appContext.put("com.obvivio.birt.data.api.IDataContext", dataContext);
			}
			IDataMartRepository dataMartRepository = dataContext.getDataMartRepository();
			// The repository is created at most once per data context; closeDataEngine clears it,
			// so the next setup builds a fresh one.
			if (dataMartRepository == null){
				dataMartRepository = new DteDatamartRepository(context, datamartRepository);
				dataContext.setDataMartRepository(dataMartRepository);				
			}
			String[] acl = null;
			Object aclObject = context.getAppContext().get("USER_ACL");
			if (aclObject instanceof String[])
			{
				acl = (String[]) aclObject;
			}
			else if (aclObject instanceof String)
			{
				// The string is split on commas without trimming, so a,b gives groups a and b
				// while a, b keeps the leading space in the second group; a value of any other
				// type leaves security unset.
				acl = ((String) aclObject).split(",");
			}
			if (acl != null)
			{
				List<String> groups = new ArrayList<String>();
				for (String g : acl)
				{
					groups.add(g);
				}
				Security security = new Security(groups);
				dataContext.setSecurity(security);
			}
		}
	}
	public IDataEngine createDataEngine( ExecutionContext context, boolean needCache ) throws Exception
	{
	    // Runs on every engine creation, so the datamart context factory and the data context
	    // exist before any engine below is built.
	    setupDataContext(context);
		IEngineTask task = context.getEngineTask( );

		int taskType = task.getTaskType( );
	    // For task type 101 the context must be the run context subtype for the cast to succeed; a
	    // dashboard engine is returned only when an archive writer exists, otherwise selection
	    // falls through to the checks below.
	    if (taskType == 101)
	    {
	       	DocumentDataSource dataSource = context.getDataSource( );
	          IDocArchiveWriter archiveWriter = ((ActuateRunContext) context).getArchiveWriter();
		       if (archiveWriter != null)
		        {
			       if (dataSource != null)
		            {
				       	    return new DashboardInteractiveEngine( this, context,
						    dataSource.getDataSource( ), archiveWriter );
		            }
		            return new DashboardGenerationEngine(this, context, archiveWriter);
		        }
	    }
	    if (taskType == 100)
	    {
	    	// The context must be the gadget render context here; the engine reads the report
	    	// document's archive, and without a dashboard document selection falls through.
	    	DashboardDocument doc = ((GadgetRenderContext)context).getDashboardDocument();
	    	if ( doc != null )
	    	{
	    		return new DashboardPresentationEngine(this, context,
	    				context.getReportDocument().getArchive( ), needCache );
	    	}
	    }
		// A null engine from the task means the default selection below applies.
		if ( task instanceof ActuateEngineTask )
		{
			IDataEngine customDataEngine = ( (ActuateEngineTask) task )
					.createDataEngine( this, needCache );
			if ( customDataEngine != null )
				return customDataEngine;
		}
		IReportDocument reportDocument = context.getReportDocument( );
		if ( reportDocument != null )
		{
			// The build number recorded in the document is copied into the app context before any
			// of the engines below is chosen.
			String buildNumberInReportDoc = reportDocument.getProperty( "BIRT ENGINE BUILD NUMBER" );
			Map appContext = context.getAppContext( );
			if ( appContext != null )
			{
				appContext.put( "BIRT ENGINE BUILD NUMBER",
						buildNumberInReportDoc );
			}
		}
		DocumentDataSource source = context.getDataSource( );
		if ( source != null )
		{
			ReportDocumentWriter writer = context.getReportDocWriter( );
			IDocArchiveWriter archive = null;
			if ( writer != null )
				archive = writer.getArchive( );
			// The writer archive stays null when the context has no document writer.
			return new ActuateInteractiveEngine( this, context, source
					.getDataSource( ), archive );
		}

		ReportDocumentWriter writer = context.getReportDocWriter( );
		if ( writer != null )
		{
			return new ActuateGenerationEngine( this, context, context
					.getReportDocWriter( ).getArchive( ) );
		}

		if ( reportDocument != null )
		{
			// A data extraction task opens the existing document interactively, with no writer.
			if ( context.getEngineTask( ).getTaskType( ) == IEngineTask.TASK_DATAEXTRACTION )
				return new ActuateInteractiveEngine( this, context,
						context.getReportDocument( ).getArchive( ), null );
			return new ActuatePresentationEngine( this, context,
					context.getReportDocument( ).getArchive( ), needCache );
		}
		return new DteDataEngine( this, context, needCache );
	}

	
	/**
	 * Only engines derived from the abstract data engine base are handled; any other engine is
	 * left untouched. A failure closing the repository is printed and does not stop the factory
	 * from being closed.
	 */
	public void closeDataEngine(IDataEngine dataEngine)
	{
		if (dataEngine instanceof AbstractDataEngine)
		{
			ExecutionContext context = ((AbstractDataEngine)dataEngine).getContext();
			Map<String, Object> appContext = context.getAppContext();
			IDataContext dataContext = (IDataContext)appContext.get("com.obvivio.birt.data.api.IDataContext");
			if (dataContext != null)
			{
				try {
					IDataMartRepository repo = dataContext.getDataMartRepository();
					if (repo instanceof DteDatamartRepository)
					{
						((DteDatamartRepository)repo).close();
						dataContext.setDataMartRepository(null);
					}
				} catch (BirtException be)
				{
					be.printStackTrace();
				}
			}
			Object factory = appContext.get("DATAMART_CONTEXT_FACTORY");
			if (factory != null)
			{
				if (factory instanceof DatamartContextFactory)
				{
					((DatamartContextFactory)factory).close();
				}
			}
		}
	}
}
