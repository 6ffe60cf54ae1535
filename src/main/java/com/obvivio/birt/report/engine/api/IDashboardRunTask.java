package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;

/**
 * Runs the named gadgets of a dashboard design into a dashboard document.
 */
public interface IDashboardRunTask extends IEngineTask
{
	void setDashboardRunnable( IDashboardRunnable runnable );

	void setDashboardDocument( IDashboardDocument document );

	/**
	 * Names of the gadgets to run; the handler is told about each one.
	 */
	void setGadget( String[] gadgetNames );

	void setGadgetHandler( IGadgetHandler handler );

	/**
	 * The handler reports the named gadgets with the cancelled status.
	 */
	void cancelGadget( String[] gadgetNames );

	void run( ) throws BirtException;
}
