/*
 * Render task that refuses a reportlet render when the user has an access list and the report
 * design enables access control; in every other case it renders as the base task does.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.report.engine.i18n.Messages;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.RenderTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class ActuateRenderTask extends RenderTask implements IRenderTask
{
    public ActuateRenderTask( ReportEngine engine,
            IReportDocument reportDocument )
    {
        super( engine, reportDocument );
    }

    public ActuateRenderTask( ReportEngine engine, IReportRunnable runnable,
            IReportDocument reportDocument )
    {
        super( engine, runnable, reportDocument );
    }


	/**
	 * Access control counts as enabled only when a runnable is present and its design reports it
	 * enabled; with no runnable it is off.
	 */
	protected boolean isPageSecurityEnable() {
		ReportRunnable runnable = executionContext.getRunnable( );
		if (runnable != null)
		{
			ReportDesignHandle designHandle = runnable.getReport( );
			return designHandle.isEnableACL();
		}
		return false;
	}
	
	@Override
	public void render( ) throws EngineException
	{
		if (innerRender instanceof RenderTask.ReportletRender)
		{
			Object userAcl = getAppContext().get( "USER_ACL" );
			// Blocking needs both a USER_ACL entry, of any type, and enabled design access
			// control; renders other than reportlet renders are never blocked here.
			if ( userAcl != null &&  isPageSecurityEnable())
			{
				String systemId = reportDocument.getSystemId( );
				// The message names the document's system id when there is one; otherwise a
				// message without an argument is used.
				if (systemId != null)
				{
					throw new EngineException(Messages.getString(Messages.ACCESS_REPORTLET_ON_PAGE_LEVEL_NOT_ALLOWED, systemId));					
				}
				else
				{
					throw new EngineException(Messages.getString(Messages.ACCESS_REPORT_ON_PAGE_LEVEL_NOT_ALLOWED));					
				}
			}
		}
		super.render();
	}
}
