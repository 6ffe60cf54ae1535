package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardExtractTask;
import com.obvivio.birt.report.engine.api.IResultSet;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateDataEngineFactory;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.engine.api.EngineException;

/**
 * Extracts a data object of the design kept in a dashboard document. The data object is queried
 * afresh from the design's data sources; transient data marts come from the document.
 */
public class DashboardExtractTask extends DashboardTask implements
		IDashboardExtractTask
{

	public DashboardExtractTask( ActuateReportEngine engine )
	{
		super( engine, 105 );
	}

	public void setDashboardDocument( IDashboardDocument document )
	{
		// Any other implementation of IDashboardDocument fails this cast.
		this.document = (DashboardDocument) document;
	}

	public DashboardDocument getDashboardDocument( )
	{
		return document;
	}

	public IResultSet extract( ) throws BirtException
	{
		return extractByDataObjectName( getDashboardRunnable( ).getReport( ) );
	}

	/**
	 * Reads the design from the document once, applies the run's parameters and persistent
	 * variables kept there, then runs its scripts as a run does, so the data sets see what the
	 * initialize script defines.
	 */
	protected DashboardRunnable getDashboardRunnable( ) throws BirtException
	{
		if ( runnable == null )
		{
			// The document must be set before extract is called.
			if ( document == null )
			{
				throw new EngineException( Messages
						.getString( Messages.DASHBOARD_DOCUMENT_NOT_SET ) );
			}
			runnable = document.getDashboardRunnable( );
			setReportRunnable( runnable );
			// The document's fields are filled by its getDashboardRunnable, so they are read only
			// after that call.
			setParameters( document.parameters );
			usingParameterValues( );
			// Registered before loadDesign, so the scripts it runs can read the persistent
			// variables.
			executionContext.registerGlobalBeans( document.variables );
			loadDesign( );
		}
		return runnable;
	}

	protected DataRequestSession getDataRequestSession( ) throws BirtException
	{
		// One session per task, made on first use.
		if ( dteSession == null )
		{
			// getDashboardRunnable is called first, so the design is loaded and its scripts have
			// run before the session opens.
			DataSessionContext dteSessionContext = new DataSessionContext(
					DataSessionContext.MODE_DIRECT_PRESENTATION,
					getDashboardRunnable( ).getReport( ), executionContext
							.getScriptContext( ), executionContext
							.getApplicationClassLoader( ) );
			// The data context gives the design's data marts, transient ones from the document.
			ActuateDataEngineFactory.setupDataContext( executionContext );
			dteSessionContext.setAppContext( executionContext.getAppContext( ) );
			DataEngineContext dteEngineContext = dteSessionContext
					.getDataEngineContext( );
			dteEngineContext.setLocale( executionContext.getLocale( ) );
			dteEngineContext.setTimeZone( executionContext.getTimeZone( ) );
			// Temporary files go to the engine's configured temporary folder.
			dteEngineContext.setTmpdir( engine.getConfig( ).getTempDir( ) );
			dteSession = DataRequestSession.newSession( dteSessionContext );
		}
		return dteSession;
	}
}
