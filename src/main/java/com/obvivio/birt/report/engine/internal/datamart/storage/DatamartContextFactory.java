/*
 * Builds and caches one script context per datamart archive during a report run. getScriptContext
 * opens the archive as a DatamartStorage, adds the design's script library jars to the design
 * class loader of an application class loader found on the current Rhino context, and then fills a
 * new script context. That context gets the run's locale and time zone, the stored parameters
 * under "params" and the stored variables as attributes. Results are cached in contextMap by
 * archive, so later calls for the same archive return the same context, and close closes each
 * cached context.
 */
package com.obvivio.birt.report.engine.internal.datamart.storage;

import com.obvivio.birt.data.api.datamart.IDatamartContextFactory;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.ibm.icu.util.TimeZone;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.URLClassLoader;
import org.eclipse.birt.core.script.BirtHashMap;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.engine.executor.ApplicationClassLoader;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ScriptLibHandle;
import org.mozilla.javascript.Context;

public class DatamartContextFactory implements IDatamartContextFactory
{

	protected ExecutionContext context;
	
	/**
	 * Names of archives whose libraries were already added. A name is recorded only when an
	 * application class loader was found, so an archive without one is tried again on its next
	 * uncached call.
	 */
	protected List addedFile = new ArrayList( );
	
	/**
	 * Contexts are added here but never removed; close only closes them.
	 */
	protected Map<IArchiveFile,ScriptContext> contextMap = new HashMap<IArchiveFile, ScriptContext> ();
	
	public DatamartContextFactory(ExecutionContext context)
	{
		this.context = context;
	}
	
	@SuppressWarnings("unchecked")
	public ScriptContext getScriptContext(IArchiveFile dataFile) throws BirtException
	{
		// A cached context is returned as built, so later changes to the run's locale or time zone
		// do not reach it.
		if(this.contextMap.containsKey( dataFile ) )
		{
			return contextMap.get( dataFile );
		}
		DatamartStorage storage = null;
		try
		{
			ReportEngine engine= context.getEngine( );
			storage = DatamartStorage.open( (ActuateReportEngine) engine,
					dataFile );
			IDatamartRunnable dataDesign = storage.getDatamartRunnable( );
			ApplicationClassLoader appClassLoader = null;
			// Library registration keys on the archive name, so two archives with the same name
			// register only the first one's libraries.
			if(!addedFile.contains( dataFile.getName( ) ) )
			{
				// Assumes a Rhino context has been entered on the calling thread.
				ClassLoader loader =Context.getCurrentContext( )
						.getApplicationClassLoader( );
				if(loader instanceof ApplicationClassLoader)
				{
					appClassLoader = (ApplicationClassLoader)loader;
				}
				else
				{
					// Walks up the parent chain until an ApplicationClassLoader is found or the
					// chain ends in null.
					while(loader!=null)
					{
						if(loader instanceof ApplicationClassLoader)
						{
							break;
						}
						loader = loader.getParent( );
					}					 
					
					if(loader!=null && (loader instanceof ApplicationClassLoader))
					{
						appClassLoader = (ApplicationClassLoader)loader;
					}
				}

				if ( appClassLoader != null )
				{
					URLClassLoader urlLoader = appClassLoader
							.getDesignClassLoader( );
					if ( dataDesign != null )
					{
						ModuleHandle module = dataDesign.getDatamartDesign( );
						Iterator iter = module.scriptLibsIterator( );
						while ( iter.hasNext( ) )
						{
							ScriptLibHandle lib = (ScriptLibHandle) iter.next( );
							String libPath = lib.getName( );

							// Each library name is resolved through the module's resource locator
							// with the app context. Found jars are appended to the design class
							// loader; missing ones are logged at SEVERE and skipped without
							// failing the call.
							URL url = module.findResource( libPath,
									IResourceLocator.LIBRARY,
									context.getAppContext( ) );

							if ( url != null )
							{
								urlLoader.addURL( url );
							}
							else
							{
								context
										.getLogger( )
										.log(
												Level.SEVERE,
												"Can not find specified jar: " + libPath );//$NON-NLS-1$
							}
						}
					}
					addedFile.add( dataFile.getName( ) );
				}				
			}

			ScriptContext scriptContext = new ScriptContext( );
			Locale locale = context.getLocale( );
			// set the locale in script context
			if ( locale != null )
			{
				scriptContext.setLocale( locale );
			}
			TimeZone timeZone = context.getTimeZone( );
			if ( timeZone != null )
			{
				scriptContext.setTimeZone( timeZone );
			}
			// With no application loader on the Rhino context, a new one is built from the engine,
			// the datamart design and the app context. It is attached to the script context and is
			// also the loader used below to deserialize parameters and variables.
			if ( appClassLoader == null )
			{
				appClassLoader = new ApplicationClassLoader(
						engine, (ReportRunnable)dataDesign,
						context.getAppContext( ) );
				scriptContext.setApplicationClassLoader( appClassLoader );				
			}

			// The stored parameters are copied into a BirtHashMap and exposed to scripts as
			// "params".
			Map params = new BirtHashMap( );
			params.putAll( storage.loadParameters( appClassLoader ) );
			scriptContext.setAttribute( "params", params );
			Map variables =storage.loadVariables( appClassLoader ) ;
			// Variables are set one by one as attributes, not under a single name.
			scriptContext.setAttributes( variables );
			contextMap.put( dataFile, scriptContext );
			return scriptContext;
		}
		finally
		{
			// The storage is closed on success and on failure alike; the returned context keeps
			// only values already read from it.
			if ( storage != null )
			{
				storage.close( );
			}
		}
	}
	
	/**
	 * Closes the cached contexts but leaves them in the map.
	 */
	public void close()
	{
		if(!contextMap.isEmpty( ) )
		{
			Iterator<ScriptContext> iter = contextMap.values( ).iterator( );
			while ( iter.hasNext( ) )
			{
				ScriptContext context = iter.next( );
				if ( context != null )
				{
					context.close( );
				}
			}
		}
	}

}
