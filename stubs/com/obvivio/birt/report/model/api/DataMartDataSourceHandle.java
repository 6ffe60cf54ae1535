/*
 * Stand-in for the data mart data source of the model extension that no registry serves: a data
 * source that reads a stored data mart. It is a BIRT script data source that holds the data mart's
 * URL, version and access type itself; only create makes one, so a design read from a file never
 * holds one.
 */
package com.obvivio.birt.report.model.api;

import com.ibm.icu.util.ULocale;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.ScriptDataSourceHandle;

public class DataMartDataSourceHandle extends ScriptDataSourceHandle
{

	protected String dataMartURL;
	// "transient", "latest" or "specificVersion"; null means not set
	protected String accessType;
	// -1 means not set
	protected int dataMartVersion = -1;

	protected DataMartDataSourceHandle( ScriptDataSourceHandle source )
	{
		super( source.getModule( ), source.getElement( ) );
	}

	public static DataMartDataSourceHandle create( ElementFactory factory, String name )
	{
		return new DataMartDataSourceHandle( factory.newScriptDataSource( name ) );
	}

	public String getDataMartURL( )
	{
		return dataMartURL;
	}

	public void setDataMartURL( String dataMartURL )
	{
		this.dataMartURL = dataMartURL;
	}

	public String getAccessType( )
	{
		return accessType;
	}

	public int getDataMartVersion( )
	{
		return dataMartVersion;
	}

	/**
	 * The stand-in binds no data mart parameters.
	 */
	public Iterator<ParamBindingHandle> paramBindingsIterator( )
	{
		return Collections.<ParamBindingHandle> emptyList( ).iterator( );
	}

	/**
	 * @return the value expressions bound to the data mart parameter, or null when it is not
	 *         bound
	 */
	public List<Expression> getDatamartParameterValues( String name )
	{
		return null;
	}

	/**
	 * Opens the data mart design at the URL in a new session.
	 * 
	 * @return null when it cannot be opened
	 */
	public DataMartHandle getDataMart( )
	{
		try
		{
			return new DataMartHandle( new DesignEngine( new DesignConfig( ) )
					.newSessionHandle( ULocale.getDefault( ) ).openLibrary( dataMartURL ) );
		}
		catch ( DesignFileException ex )
		{
			return null;
		}
	}
}
