/*
 * Wraps a datamart design handle as a runnable for the datamart run task. Only datamart designs
 * are accepted as its design, and the report operations of the base runnable are refused: no
 * script design instance, no report design, no cloning.
 */
package com.obvivio.birt.report.engine.internal.datamart;

import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.model.api.DataMartHandle;

import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Datamart Runnable
 */
public class DatamartRunnable extends ReportRunnable implements IDatamartRunnable
{

	public DatamartRunnable( ActuateReportEngine engine,
			DataMartHandle designHandle )
	{
		super( engine, designHandle );
	}

	public DataMartHandle getDatamartDesign( )
	{
		// The cast holds because setDesignHandle admits only a datamart handle or null.
		return (DataMartHandle) designHandle;
	}

	public IReportDesign getDesignInstance( )
	{
		// No script-side design object is offered; callers get null.
		return null;
	}

	public void setDesignHandle( DesignElementHandle handle )
	{
		// Null is allowed and clears the design.
		if ( handle != null && !( handle instanceof DataMartHandle ) )
			throw new IllegalArgumentException(
					"the argument must be instance of DataMartHandle" ); //$NON-NLS-1$
		this.designHandle = handle;
	}

	public ReportDesignHandle getReport( )
	{
		throw new UnsupportedOperationException( Messages
				.getString( Messages.UNSUPPORT_GET_REPORT ) );
	}

	public ReportRunnable cloneRunnable( )
	{
		throw new UnsupportedOperationException( Messages
				.getString( Messages.UNSUPPORT_CLONE_RUNNABLE ) );
	}

}
