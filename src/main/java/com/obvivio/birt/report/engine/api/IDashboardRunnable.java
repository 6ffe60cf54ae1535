/*
 * A report runnable that also exposes its dashboard design handle.
 */
package com.obvivio.birt.report.engine.api;

import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;

import org.eclipse.birt.report.engine.api.IReportRunnable;

public interface IDashboardRunnable extends IReportRunnable
{
	IDashboardHandle getDashboardDesign( );
}
