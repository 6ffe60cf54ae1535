/*
 * Stand-in for the data mart data set of the model extension that no registry serves: a data set
 * that stands for a data set (its data object) of the data mart behind its data mart data source.
 * It is a BIRT script data set that holds its data object name itself; only create makes one, so a
 * design read from a file never holds one.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;

public class DataMartDataSetHandle extends ScriptDataSetHandle
{

	protected String dataObject;

	protected DataMartDataSetHandle( ScriptDataSetHandle dataSet )
	{
		super( dataSet.getModule( ), dataSet.getElement( ) );
	}

	public static DataMartDataSetHandle create( ElementFactory factory, String name )
	{
		return new DataMartDataSetHandle( factory.newScriptDataSet( name ) );
	}

	public void setDataObject( String dataObject )
	{
		this.dataObject = dataObject;
	}

	/**
	 * @return the data set of the data mart that this data set stands for, or null when the data
	 *         mart cannot be opened or has no such data set
	 */
	public DataSetHandle getDataObjectInstance( )
	{
		DataMartHandle dataMart = ( (DataMartDataSourceHandle) getDataSource( ) ).getDataMart( );
		return dataMart == null ? null : dataMart.findDataSet( dataObject );
	}
}
