/*
 * Renders one named gadget out of a dashboard document. setDashboardDocument and setGadget can be
 * called in either order. Each one calls initDocument, which opens the gadget's own archive as the
 * report document once both values are known. If opening fails, the error is kept in openError.
 * render checks that a document is set and takes the runnable from the document when none was
 * given. It refuses to render if the run status records errors for the gadget or if the document
 * could not be opened. Otherwise it turns off master page content and delegates to the inherited
 * render.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.context.GadgetRenderContext;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.impl.IInternalReportDocument;
import org.eclipse.birt.report.engine.api.impl.RenderTask;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentReader;
import org.eclipse.birt.report.engine.script.internal.ReportContextImpl;

public class DashboardRenderTask extends RenderTask implements
		IDashboardRenderTask
{
	private static Logger log = Logger.getLogger( DashboardRenderTask.class
			.getName( ) );

	/**
	 * Dashboard whose archive holds each gadget's report document; set through
	 * setDashboardDocument.
	 */
	DashboardDocument document;
	DashboardRunnable runnable;
	String gadget;
	/**
	 * Holds the same object as executionContext once setupExecutionContext has run, so the setters
	 * below can pass dashboard, runnable and gadget name to the context.
	 */
	GadgetRenderContext renderContext;
	/**
	 * Why the gadget's report document could not be opened; render and getTotalPage throw it.
	 */
	Exception openError;

	public DashboardRenderTask( ActuateReportEngine engine )
	{
		super( engine, 100, null, null );
	}

	protected void initRenderTask( )
	{
		executionContext.setFactoryMode( false );
		executionContext.setPresentationMode( true );
	}

	protected void setupExecutionContext( )
	{
		renderContext = new GadgetRenderContext( this );
		executionContext = renderContext;
		executionContext.setReportContext( new ReportContextImpl(
				executionContext ) );
	}

	/**
	 * Must run before anything else in render, since showRunStatus reads document.
	 */
	private void checkSettings( ) throws EngineException
	{
		if ( document == null )
		{
			throw new EngineException(
					Messages
							.getString( Messages.DASHBOARD_DOCUMENT_NOT_SET ) );
		}
		// A runnable set explicitly through setDashboardRunnable takes precedence, so it is only
		// loaded from the document when none was set.
		if ( runnable != null )
		{
			return;
		}
		runnable = document.getDashboardRunnable( );
		renderContext.setDashboardRunnable( runnable );
	}

	@Override
	protected void setupRenderOption( ) throws EngineException
	{
		super.setupRenderOption( );
		// The current render option is wrapped in an HTMLRenderOption so the master-page flag can
		// be set on it while the other settings are kept.
		HTMLRenderOption renderOption = new HTMLRenderOption(
				executionContext.getRenderOption( ) );
		renderOption.setMasterPageContent( false );
		executionContext.setRenderOption( renderOption );
	}

	@Override
	public void render( ) throws EngineException
	{
		checkSettings( );
		// A non-null value is the gadget's recorded run errors joined into one string, and any
		// such value makes the render fail.
		String reason = showRunStatus( gadget );
		if ( reason != null )
			throw new EngineException( Messages.getString(
					Messages.ERROR_WITH_STATUS, reason ) );
		if ( reportDocument == null )
			throw new EngineException( openError.getLocalizedMessage( ), openError );
		setupRenderOption( );
		super.render( );
	}

	protected void initDocument( )
	{
		// The document is only opened when both inputs are present and no document is open yet.
		// After a failed open, reportDocument is still null, so the next call tries again and
		// replaces openError.
		if ( gadget != null && document != null && reportDocument == null )
		{
			try
			{
				reportDocument = new ReportDocumentReader( engine,
						new GadgetArchiveReader( new ArchiveReader(
								document.getArchive( ) ), gadget ) );
			}
			catch ( Exception e )
			{
				// If opening fails, reportDocument stays null and that null is still passed on to
				// the render context; render and getTotalPage throw the failure.
				openError = e;
			}
			renderContext.setReportDocument( reportDocument );
		}
	}

	public void setDashboardDocument( IDashboardDocument document )
	{
		// The cast needs the concrete DashboardDocument because initDocument uses its getArchive.
		assert document instanceof DashboardDocument;
		this.document = (DashboardDocument) document;
		renderContext.setDashboardDocument( this.document );

		initDocument( );
	}

	public DashboardDocument getDashboardDocument( )
	{
		return this.document;
	}

	public void setDashboardRunnable( IDashboardRunnable runnable )
	{
		assert runnable instanceof DashboardRunnable;
		this.runnable = (DashboardRunnable) runnable;
		renderContext.setDashboardRunnable( this.runnable );
	}

	public DashboardRunnable getDashboardRunnable( )
	{
		return this.runnable;
	}

	public void setGadget( String gadget )
	{
		this.gadget = gadget;
		renderContext.setGadgetName( gadget );
		initDocument( );
	}

	protected String showRunStatus( String gadget )
	{
		// The reader is closed in the finally block even when reading the errors throws.
		RunStatusReader rsr = new RunStatusReader( document );
		try
		{
			return rsr.getErrorsAsString( gadget );
		}
		finally
		{
			rsr.close( );
		}
	}

	protected void loadDocument( )
	{
		// Runs at most once per task. Parameters are set before the global variables are
		// registered.
		if ( !variablesLoaded )
		{
			IInternalReportDocument doc = (IInternalReportDocument) reportDocument;
			try
			{
				ClassLoader classLoader = executionContext
						.getApplicationClassLoader( );
				setParameters( doc.loadParameters( classLoader ) );
				usingParameterValues( );
				executionContext.registerGlobalBeans( doc
						.loadVariables( classLoader ) );
			}
			catch ( EngineException e )
			{
				log
						.log( Level.SEVERE, e.getLocalizedMessage( ),
								e );
			}
			// The flag is set even after a logged EngineException, so a failed load is not tried
			// again.
			variablesLoaded = true;
		}
	}

	public long getTotalPage( ) throws EngineException
	{
		// The gadget is checked before the document, so the gadget error is reported when both are
		// missing.
		if ( gadget == null )
		{
			throw new EngineException( Messages
					.getString( Messages.GADGET_NOT_SET ) );
		}
		if ( document == null )
		{
			throw new EngineException(
					Messages
							.getString( Messages.DASHBOARD_DOCUMENT_NOT_SET ) );
		}
		// This gives the archive another chance to open if an earlier attempt failed or if both
		// values were set but no document is open yet.
		initDocument( );
		if ( reportDocument == null )
			throw new EngineException( openError.getLocalizedMessage( ), openError );
		return reportDocument.getPageCount( );
	}
}
