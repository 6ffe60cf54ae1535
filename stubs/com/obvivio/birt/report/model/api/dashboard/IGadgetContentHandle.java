/*
 * Stand-in for the content of a dashboard gadget in the model extension that no registry serves:
 * the data set or cube it uses.
 */
package com.obvivio.birt.report.model.api.dashboard;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

public interface IGadgetContentHandle
{

	DataSetHandle getDataSet( );

	CubeHandle getCube( );
}
