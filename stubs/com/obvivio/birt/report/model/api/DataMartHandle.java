/*
 * Stand-in for the data mart design of the model extension that no registry serves. A data mart
 * design is a BIRT library file (data sources, data sets, cubes, include scripts; a library holds
 * no initialize script); this handle works over the opened library's module. Incremental update is the boolean
 * user property "enableIncrementalUpdate" of the library.
 */
package com.obvivio.birt.report.model.api;

import java.io.InputStream;
import java.util.List;

import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.elements.Library;

public class DataMartHandle extends LibraryHandle
{

	public DataMartHandle( LibraryHandle library )
	{
		super( (Library) library.getModule( ) );
	}

	/**
	 * Opens the data mart design that the stream holds, in the given session.
	 */
	public static DataMartHandle open( SessionHandle session, String systemId,
			InputStream in, ModuleOption options ) throws DesignFileException
	{
		return new DataMartHandle( session.openLibrary( systemId, in, options ) );
	}

	/**
	 * @return false when the user property is not set
	 */
	public boolean isEnableIncremetalUpdate( )
	{
		return getBooleanProperty( "enableIncrementalUpdate" ); //$NON-NLS-1$
	}

	public PropertyHandle getLinkedDataModels( )
	{
		return LinkedDataModelHandle.getLinkedDataModels( this );
	}

	public List<LinkedDataModelHandle> getAllLinkedDataModels( )
	{
		return LinkedDataModelHandle.getAllLinkedDataModels( this );
	}
}
