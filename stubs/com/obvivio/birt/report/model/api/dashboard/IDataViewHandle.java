/*
 * Stand-in for the data-view content of a dashboard gadget in the model extension that no
 * registry serves: a view that shows one report item, its reportlet.
 */
package com.obvivio.birt.report.model.api.dashboard;

import org.eclipse.birt.report.model.api.ReportItemHandle;

public interface IDataViewHandle extends IGadgetContentHandle
{

	ReportItemHandle getReportLetHandle( );
}
