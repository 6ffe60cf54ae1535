/*
 * Stand-in for the data set view of a linked data model, in the model extension that no registry
 * serves. The stand-in model has no linked data models, so no instance exists.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

public abstract class LinkedDataModelDataSetHandle extends DataSetHandle
{

	protected LinkedDataModelDataSetHandle( Module module, DesignElement element )
	{
		super( module, element );
	}

	public static LinkedDataModelDataSetHandle create( LinkedDataModelHandle linkedDataModel )
	{
		throw new UnsupportedOperationException( "the model has no linked data models" ); //$NON-NLS-1$
	}
}
