/*
 * Holds a dashboard's report design for running, together with a per-gadget flag saying whether
 * each gadget was prepared. Dashboard handles given as the design are replaced by their module
 * handle, and cloneRunnable copies the design, name, prepared state and gadget flags into an
 * independent runnable.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.model.api.dashboard.DashboardHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;

import java.util.HashMap;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Implementation of IReportRunnable interface
 * 
 * 
 */
public class DashboardRunnable extends ReportRunnable implements
		IDashboardRunnable, IReportRunnable
{

	/**
	 * Gadget names absent from the map count as not prepared.
	 */
	protected HashMap<String, Boolean> gadgetPreparedMap = new HashMap<String, Boolean>( );

	public DashboardRunnable( ActuateReportEngine engine, ModuleHandle handle )
	{
		super( engine, handle );
	}

	public void setGadgetPrepared( String gadgetName, boolean prepared )
	{
		this.gadgetPreparedMap.put( gadgetName, prepared );
	}

	public boolean isGadgetPrepared( String gadgetName )
	{
		if ( this.gadgetPreparedMap.containsKey( gadgetName ) )
		{
			// Values come from boolean autoboxing, so a present key never holds null.
			return this.gadgetPreparedMap.get( gadgetName ).booleanValue( );
		}
		return false;
	}

	public IDashboardHandle getDashboardDesign( )
	{
		return DashboardHandle.getDashboard( (ReportDesignHandle) designHandle );
	}

	public ReportDesignHandle getReportDesign( )
	{
		return (ReportDesignHandle) designHandle;
	}

	public IReportDesign getDesignInstance( )
	{
		// Callers get null rather than a script design element.
		return null;
	}

	public void setDesignHandle( DesignElementHandle handle )
	{
		// A dashboard handle is replaced by its module, so only report designs are stored;
		// anything else throws IllegalArgumentException.
		if ( handle instanceof IDashboardHandle )
		{
			handle = handle.getModuleHandle( );
		}
		if ( handle instanceof ReportDesignHandle )
		{
			designHandle = handle;
		}
		else
		{
			throw new IllegalArgumentException(
					"the argument must be instance of ReportDesignHandle" );
		}
	}

	public ReportDesignHandle getReport( )
	{
		return (ReportDesignHandle) designHandle;
	}

	public DashboardRunnable cloneRunnable( )
	{
		// The copy is a separate design handle that keeps this runnable's report name as its file
		// name.
		ReportDesignHandle newDesign = (ReportDesignHandle) getReport( )
				.copy( ).getHandle( null );
		newDesign.setFileName( getReportName( ) );
		DashboardRunnable newRunnable = new DashboardRunnable(
				(ActuateReportEngine) engine, newDesign );
		newRunnable.setReportName( reportName );
		newRunnable.setPrepared( prepared );
		// The clone gets its own map, so later changes to flags affect only one runnable.
		newRunnable.gadgetPreparedMap.putAll( gadgetPreparedMap );
		return newRunnable;
	}

}
