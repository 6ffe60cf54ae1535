/*
 * A report runnable that also exposes its data mart design handle.
 */
package com.obvivio.birt.report.engine.api;

import com.obvivio.birt.report.model.api.DataMartHandle;

import org.eclipse.birt.report.engine.api.IReportRunnable;

public interface IDatamartRunnable extends IReportRunnable
{
	DataMartHandle getDatamartDesign( );
}
