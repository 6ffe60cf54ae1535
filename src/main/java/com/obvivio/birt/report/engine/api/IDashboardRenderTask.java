package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.IRenderTask;

/**
 * Renders one gadget of a dashboard document.
 */
public interface IDashboardRenderTask extends IRenderTask
{
	void setDashboardDocument( IDashboardDocument document );

	void setDashboardRunnable( IDashboardRunnable runnable );

	/**
	 * Takes a single gadget name, unlike the array that the run task takes.
	 */
	void setGadget( String gadgetName );
}
