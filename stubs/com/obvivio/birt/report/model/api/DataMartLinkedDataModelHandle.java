/*
 * Stand-in for a linked data model that stands for a data object of a data mart, in the model
 * extension that no registry serves. The stand-in model has no linked data models, so no instance
 * exists.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

public abstract class DataMartLinkedDataModelHandle extends LinkedDataModelHandle
{

	protected DataMartLinkedDataModelHandle( Module module, DesignElement element )
	{
		super( module, element );
	}

	public static DataMartLinkedDataModelHandle create( ElementFactory factory, String name )
	{
		throw new UnsupportedOperationException( "the model has no linked data models" ); //$NON-NLS-1$
	}

	public abstract DataSourceHandle getDataSource( );

	public abstract void setDataSource( String dataSource );

	public abstract void setDataObject( String dataObject );
}
