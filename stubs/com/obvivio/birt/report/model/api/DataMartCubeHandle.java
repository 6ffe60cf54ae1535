/*
 * Stand-in for the data mart cube of the model extension that no registry serves: a cube that
 * stands for a cube (its data object) of the data mart behind its data mart data source. It is a
 * BIRT tabular cube that holds its data source and data object names itself; only create makes
 * one, so a design read from a file never holds one.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;

public class DataMartCubeHandle extends TabularCubeHandle
{

	protected String dataSource;
	protected String dataObject;

	protected DataMartCubeHandle( TabularCubeHandle cube )
	{
		super( cube.getModule( ), cube.getElement( ) );
	}

	public static DataMartCubeHandle create( ElementFactory factory, String name )
	{
		return new DataMartCubeHandle( factory.newTabularCube( name ) );
	}

	public DataSourceHandle getDataSource( )
	{
		return getModuleHandle( ).findDataSource( dataSource );
	}

	public void setDataSource( String dataSource )
	{
		this.dataSource = dataSource;
	}

	public String getDataObject( )
	{
		return dataObject;
	}

	public void setDataObject( String dataObject )
	{
		this.dataObject = dataObject;
	}
}
