/*
 * Stand-in for the data-view content of a dashboard gadget in the model extension that no
 * registry serves: it shows one report item, its reportlet, and works over that item's own
 * element, so its properties and slots are the item's.
 */
package com.obvivio.birt.report.model.api.dashboard;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.core.DesignElement;

public class DataViewHandle extends DesignElementHandle implements IDataViewHandle
{

	protected ReportItemHandle reportlet;

	public DataViewHandle( ReportItemHandle reportlet )
	{
		super( reportlet.getModule( ) );
		this.reportlet = reportlet;
		initializeSlotHandles( );
	}

	public DesignElement getElement( )
	{
		return reportlet.getElement( );
	}

	public ReportItemHandle getReportLetHandle( )
	{
		return reportlet;
	}

	public DataSetHandle getDataSet( )
	{
		return reportlet.getDataSet( );
	}

	public CubeHandle getCube( )
	{
		return reportlet.getCube( );
	}
}
