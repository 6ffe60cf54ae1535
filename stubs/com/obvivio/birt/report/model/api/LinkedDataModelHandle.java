/*
 * Stand-in for the linked data model of the model extension that no registry serves. The stand-in
 * model has no linked data models: every module answers with none, so no instance exists.
 */
package com.obvivio.birt.report.model.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.metadata.ElementPropertyDefn;

public abstract class LinkedDataModelHandle extends ReportElementHandle
{

	protected LinkedDataModelHandle( Module module, DesignElement element )
	{
		super( module, element );
	}

	/**
	 * @return the linked data models of the module as a property with no contents
	 */
	public static PropertyHandle getLinkedDataModels( ModuleHandle module )
	{
		return new PropertyHandle( module, (ElementPropertyDefn) null ) {

			public ArrayList getListValue( )
			{
				return new ArrayList( );
			}

			public List getContents( )
			{
				return getListValue( );
			}
		};
	}

	/**
	 * @return the linked data models of the module and its libraries: none
	 */
	public static List<LinkedDataModelHandle> getAllLinkedDataModels( ModuleHandle module )
	{
		return Collections.emptyList( );
	}
}
