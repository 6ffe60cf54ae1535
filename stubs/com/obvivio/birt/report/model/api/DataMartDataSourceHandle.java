/*
 * Stand-in for the data mart data source of the model extension that no registry serves: a data
 * source that reads a stored data mart. It is a BIRT script data source that holds the data mart's
 * URL, version and access type itself; only create makes one, so a design read from a file never
 * holds one. Its element answers every lookup with this handle.
 */
package com.obvivio.birt.report.model.api;

import com.ibm.icu.util.ULocale;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.ScriptDataSourceHandle;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.ScriptDataSource;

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
		ScriptDataSource element = new ScriptDataSource( name ) {

			public ScriptDataSourceHandle handle( Module module )
			{
				if ( handle == null )
				{
					handle = new DataMartDataSourceHandle( new ScriptDataSourceHandle( module, this ) );
				}
				return (ScriptDataSourceHandle) handle;
			}
		};
		// a new element's handle gives the factory's module
		return (DataMartDataSourceHandle) element.handle( factory.newScriptDataSource( name ).getModule( ) );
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
	 * Asks the session's resource locator for the data mart design when it finds data marts;
	 * otherwise opens the design at the URL in a new session.
	 * 
	 * @return null when it cannot be found or opened
	 */
	public DataMartHandle getDataMart( )
	{
		try
		{
			IResourceLocator locator = getModule( ).getSession( ).getResourceLocator( );
			if ( locator instanceof DataMartResourceLocator )
			{
				return ( (DataMartResourceLocator) locator ).findDatamart( getModuleHandle( ), dataMartURL,
						dataMartVersion, accessType );
			}
			return new DataMartHandle( new DesignEngine( new DesignConfig( ) )
					.newSessionHandle( ULocale.getDefault( ) ).openLibrary( dataMartURL ) );
		}
		catch ( BirtException ex )
		{
			return null;
		}
	}
}
