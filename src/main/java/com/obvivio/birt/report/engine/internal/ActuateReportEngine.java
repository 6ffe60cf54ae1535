/*
 * Extends the BIRT report engine with entry points for dashboard and datamart designs, documents,
 * storage and tasks, and swaps the base render tasks for ActuateRenderTask. Methods that take a
 * file name turn the path into a URL system id, open a stream or an archive, and hand off to the
 * overload that takes a stream or an archive. Each design or module opener first fills its option
 * map through loadModuleOptions and then parses in a fresh design session, so no session state is
 * shared between calls. Engine extensions are started by the constructor, are kept in a name-keyed
 * map guarded by synchronized methods, and are stopped by destroy before the base engine shuts
 * down.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.report.engine.api.IActuateEngineExtension;
import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardExtractTask;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IDatamartExtractTask;
import com.obvivio.birt.report.engine.api.IDatamartRunTask;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardDocument;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardExtractTask;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardRenderTask;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardRunTask;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardRunnable;
import com.obvivio.birt.report.engine.internal.datamart.DatamartExtractTask;
import com.obvivio.birt.report.engine.internal.datamart.DatamartRunTask;
import com.obvivio.birt.report.engine.internal.datamart.DatamartRunnable;
import com.obvivio.birt.report.engine.internal.datamart.storage.DatamartStorage;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.IConfigurationElement;
import org.eclipse.birt.core.framework.IExtension;
import org.eclipse.birt.core.framework.IExtensionPoint;
import org.eclipse.birt.core.framework.IExtensionRegistry;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.EngineLogger;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;

/**
 * Report engine that adds dashboard and datamart design, document, storage and task support, and
 * loads engine extensions registered under the "com.obvivio.birt" extension point on construction.
 */
public class ActuateReportEngine extends ReportEngine
		implements
			IActuateReportEngine
{
	/**
	 * Returned by getDataEngineFactory; one instance is created per engine and shared by every
	 * caller.
	 */
	protected ActuateDataEngineFactory dataEngineFactory = new ActuateDataEngineFactory( );
	/**
	 * Keyed by the "name" attribute of each extension's first configuration element; a duplicate
	 * name overwrites the earlier entry, so only the last one can be reached through getExtension
	 * or stopped on unload.
	 */
	protected HashMap<String, IActuateEngineExtension> extensions = new HashMap<String, IActuateEngineExtension>( );

	/**
	 * Used as the root logger name and as the prefix of the extension point id, giving
	 * "com.obvivio.birt.report.engine.engineExtension".
	 */
	private final String ACTUATE_BIRT_NAME_SPACE = "com.obvivio.birt";

	public ActuateReportEngine( EngineConfig config )
	{
		super( config );
		// Adding this logger as an engine root logger lets the engine's logging setup also cover
		// loggers under the namespace.
		Logger actuateRootLogger = Logger.getLogger( ACTUATE_BIRT_NAME_SPACE );
		EngineLogger.addRootLogger( actuateRootLogger );
		// Runs last because each extension's start receives this engine, which must already be
		// fully built by super.
		loadEngineExtensions( );
	}

	/**
	 * Stops every loaded extension before the base engine is destroyed, so extensions can still
	 * reach engine state while shutting down.
	 */
	@Override
	public void destroy( )
	{
		// Extensions are stopped while the base engine is still alive; their map is then empty, so
		// a second destroy call stops nothing twice.
		unloadEngineExtensions( );
		super.destroy( );
	}

	/**
	 * The same as destroy.
	 */
	public void destory( )
	{
		destroy( );
	}

	public IDashboardDocument createDashboardDocument( String systemId,
			IArchiveFile af ) throws BirtException
	{
		return new DashboardDocument( this, systemId, af );
	}
	
	public IDashboardDocument createDashboardDocument( String systemId,
			IArchiveFile af, Map options )
			throws BirtException
	{
		return new DashboardDocument( this, systemId, af, options );
	}
	
	/**
	 * A path such as "out/a.dash" becomes a "file:" URL string; if URL conversion fails, the plain
	 * URI string is used instead. IOException from opening the archive is rethrown as the BIRT
	 * EngineException, not the one in this package.
	 */
	public IDashboardDocument createDashboardDocument( String fileName, Map options ) throws BirtException
	{
		File file = new File( fileName );
		String systemId;
		try
		{
			systemId = file.toURI( ).toURL( ).toExternalForm( );
		}
		catch ( MalformedURLException e1 )
		{
			systemId = file.toURI( ).toString( );
		}
		try
		{
			// openDashboardDocument(String, Map) opens its archive with this same "rw+" mode, so
			// creating and opening a document by name take the same path.
			IArchiveFile af = new ArchiveFile( fileName, "rw+" ); //$NON-NLS-1$
			return createDashboardDocument( systemId, af, options );
		}
		catch ( IOException ex )
		{
			throw new org.eclipse.birt.report.engine.api.EngineException( ex.getMessage( ), ex );
		}
	}

	public IDashboardDocument createDashboardDocument( String fileName ) throws BirtException{
		// Passes a new empty option map, so the document gets no caller options.
		return createDashboardDocument( fileName, new HashMap() );
	}

	public IDashboardRenderTask createDashboardRenderTask() throws BirtException{
		return new DashboardRenderTask(this);
	}

	public IDashboardRunTask createDashboardRunTask(){
		return new DashboardRunTask(this);
	}

	public IDatamartStorage createDatamartStorage( IArchiveFile af ) throws BirtException{
		return DatamartStorage.create(this, af);
	}

	public IDatamartStorage createDatamartStorage( IArchiveFile af, Map options ) throws BirtException{
		return DatamartStorage.create(this, af, options);
	}

	public IDatamartStorage createDatamartStorage( String fileName ) throws BirtException{
		return DatamartStorage.create( this, fileName );
	}

	public IDatamartStorage createDatamartStorage( String fileName, Map options ) throws BirtException{
		return DatamartStorage.create( this, fileName, options );
	}

	public IDatamartStorage openDatamartStorage( IArchiveFile af ) throws BirtException{
		return DatamartStorage.open(this, af);
	}

	public IDatamartStorage openDatamartStorage( IArchiveFile af, Map options ) throws BirtException{
		return DatamartStorage.open( this, af, options);
	}

	public IDatamartStorage openDatamartStorage( String fileName ) throws BirtException{
		return DatamartStorage.open( this, fileName );
	}

	public IDatamartStorage openDatamartStorage( String fileName, Map options ) throws BirtException{
		return DatamartStorage.open( this, fileName, options);
	}

	public IDatamartRunTask createDatamartRunTask(){
		return new DatamartRunTask(this);
	}

	/**
	 * The option map is filled first, so a resource locator set only in the engine config still
	 * reaches the session through the "resourceLocator" key.
	 */
	public IDashboardRunnable openDashboardDesign( String systemId,
			InputStream in, Map<String, Object> options ) throws BirtException
	{
		options = loadModuleOptions( options );
		SessionHandle sessionHandle = new DesignEngine( new DesignConfig( ) )
				.newSessionHandle( ULocale.getDefault( ) );
		IResourceLocator locator = (IResourceLocator) options
				.get( "resourceLocator" );
		if ( locator != null )
			sessionHandle.setResourceLocator( locator );
		ModuleOption modOptions = new ModuleOption( options );
		ReportDesignHandle designHandle = sessionHandle
				.openDesign( systemId, in, modOptions );
		DashboardRunnable runnable = new DashboardRunnable( this, designHandle );
		// The report name comes from the parsed design's file name, not from the systemId
		// argument.
		runnable.setReportName( designHandle.getFileName( ) );
		return runnable;
	}

	/**
	 * The stream is closed in finally once parsing has finished; an IOException from open or close
	 * is wrapped in a BIRT EngineException.
	 */
	public IDashboardRunnable openDashboardDesign( String fileName, Map<String, Object> options ) throws BirtException
	{
		File file = new File( fileName );
		String systemId;
		try
		{
			systemId = file.toURI( ).toURL( ).toExternalForm( );
		}
		catch ( MalformedURLException e1 )
		{
			systemId = file.toURI( ).toString( );
		}
		try
		{
			FileInputStream in = new FileInputStream( file );
			try
			{
				return openDashboardDesign( systemId, in, options );
			}
			finally
			{
				in.close( );
			}
		}
		catch ( IOException ex )
		{
			throw new org.eclipse.birt.report.engine.api.EngineException( ex.getMessage( ), ex );
		}
	}

	public IDashboardRunnable createDashboardRunnable( IDashboardHandle dashboard )
	{
		// Needs a dashboard that is also a DesignElementHandle whose module is a
		// ReportDesignHandle; otherwise the casts throw ClassCastException.
		ReportDesignHandle designHandle = (ReportDesignHandle) ((DesignElementHandle)dashboard).getModuleHandle( );
		DashboardRunnable runnable = new DashboardRunnable( this, designHandle );
		runnable.setReportName( dashboard.getModule( ).getFileName( ) );
		return runnable;
	}

	public IDashboardDocument openDashboardDocument( IArchiveFile af )
	{
		// The archive's own name serves as the system id, with no URL conversion.
		return new DashboardDocument( this, af.getName(), af );
	}

	public IDashboardDocument openDashboardDocument( IArchiveFile af, Map options )
	{
		return new DashboardDocument( this, af.getName(), af, options );
	}

	public IDashboardDocument openDashboardDocument( String documentName ) throws BirtException
	{
		return openDashboardDocument( documentName, new HashMap( ) );
	}

	/**
	 * Builds the system id the same way as createDashboardDocument(String, Map) and delegates to
	 * the archive overload of that method.
	 */
	public IDashboardDocument openDashboardDocument( String documentName, Map options ) throws BirtException
	{
		File file = new File( documentName );
		String systemId;
		try
		{
			systemId = file.toURI( ).toURL( ).toExternalForm( );
		}
		catch ( MalformedURLException e1 )
		{
			systemId = file.toURI( ).toString( );
		}
		try
		{
			return createDashboardDocument( systemId, new ArchiveFile( documentName, "rw+" ), options ); //$NON-NLS-1$
		}
		catch ( IOException ex )
		{
			throw new org.eclipse.birt.report.engine.api.EngineException( ex.getMessage( ), ex );
		}
	}

	/**
	 * Unlike openDashboardDesign, the system id here is the URI string with no URL step, only
	 * FileNotFoundException is wrapped, and close failures are ignored.
	 */
	public IDatamartRunnable openDatamartDesign( String fileName,
			Map<String, Object> options ) throws BirtException
	{
		File file = new File( fileName );
		try
		{
			FileInputStream in = new FileInputStream( file );
			try
			{
				String systemId = file.toURI( ).toString( );
				return openDatamartDesign( systemId, in, options );
			}
			finally
			{
				try
				{
					in.close( );
				}
				catch ( IOException ex )
				{
				}
			}
		}
		catch ( FileNotFoundException fex )
		{
			throw new org.eclipse.birt.report.engine.api.EngineException( "failed to open the datamart design:" //$NON-NLS-1$
					+ fileName, fex );
		}
	}

	public IDatamartRunnable openDatamartDesign( String systemId,
			InputStream in, Map<String, Object> options ) throws BirtException
	{
		options = loadModuleOptions( options );
		SessionHandle sessionHandle = new DesignEngine( new DesignConfig( ) )
				.newSessionHandle( ULocale.getDefault( ) );
		IResourceLocator locator = (IResourceLocator) options
				.get( "resourceLocator" );
		if ( locator != null )
			sessionHandle.setResourceLocator( locator );
		ModuleOption modOptions = new ModuleOption( options );
		// Parses the stream as a datamart module instead of a report design; the runnable's name
		// is taken from the resulting handle.
		DataMartHandle datamartHandle = DataMartHandle.open( sessionHandle, systemId, in, modOptions );
		DatamartRunnable runnable = new DatamartRunnable( this, datamartHandle );
		runnable.setReportName( datamartHandle.getFileName( ) );
		return runnable;
	}
	
	/**
	 * Opens any kind of module by file name and returns the raw handle without wrapping it in a
	 * runnable.
	 */
	public ModuleHandle openModule( String fileName, Map<String, Object> options ) throws BirtException
	{
		File file = new File( fileName );
		try
		{
			FileInputStream in = new FileInputStream( file );
			try
			{
				String systemId = file.toURI( ).toString( );
				return openModule( systemId, in, options );
			}
			finally
			{
				try
				{
					in.close( );
				}
				catch ( IOException ex )
				{
				}
			}
		}
		catch ( FileNotFoundException fex )
		{
			throw new org.eclipse.birt.report.engine.api.EngineException( "failed to open the design:" //$NON-NLS-1$
					+ fileName, fex );
		}
	}
	
	public ModuleHandle openModule( String systemId,
			InputStream in, Map<String, Object> options ) throws BirtException
	{
		options = loadModuleOptions( options );
		SessionHandle sessionHandle = new DesignEngine( new DesignConfig( ) )
				.newSessionHandle( ULocale.getDefault( ) );
		IResourceLocator locator = (IResourceLocator) options
				.get( "resourceLocator" );
		if ( locator != null )
			sessionHandle.setResourceLocator( locator );
		ModuleOption modOptions = new ModuleOption( options );
		// Lets the session choose the module type from the content; the caller gets the handle as
		// parsed.
		return sessionHandle.openModule( systemId, in, modOptions );
	}
	
	public IDatamartRunnable createDatamartRunnable(
			DataMartHandle datamartHandle )
	{
		DatamartRunnable runnable = new DatamartRunnable( this, datamartHandle );
		runnable.setReportName( datamartHandle.getModule( ).getFileName( ) );
		return runnable;
	}

	/**
	 * Fills defaults into the caller's own map in place, or into a new map when null is passed; a
	 * non-null value already present always wins. With an empty map, a config resource path "/res"
	 * and no config locator, the result is {resourceFolder="/res", semanticCheck=false}.
	 */
	public Map<String, Object> loadModuleOptions( Map<String, Object> options )
	{
		if ( options == null )
		{
			options = new HashMap<String, Object>( );
		}
		EngineConfig config = getConfig( );
		if ( options.get( "resourceLocator" ) == null )
		{
			IResourceLocator locator = config.getResourceLocator( );
			if ( locator != null )
			{
				options.put( "resourceLocator", locator );
			}
		}
		if ( options.get( "resourceFolder" ) == null )
		{
			String resourcePath = config.getResourcePath( );
			if ( resourcePath != null )
			{
				options.put( "resourceFolder", resourcePath );
			}
		}
		Object semanticCheck = options.get( "semanticCheck" );
		if ( semanticCheck == null )
		{
			// Semantic checks are off unless the caller asks for them.
			options.put( "semanticCheck", Boolean.FALSE );
		}
		return options;
	}

	public DataEngineFactory getDataEngineFactory(){
		return dataEngineFactory;
	}

	public IDashboardExtractTask createDashboardExtractTask()
			throws BirtException
	{
		return new DashboardExtractTask( this );
	}

	public IDatamartExtractTask createDatamartExtractTask()
			throws BirtException
	{
		return new DatamartExtractTask( this );
	}

	/**
	 * Both createRenderTask overloads return ActuateRenderTask, so render tasks made through the
	 * base API also get this engine's behaviour.
	 */
	@Override
	public IRenderTask createRenderTask( IReportDocument reportDocument )
	{
		logger.log( java.util.logging.Level.FINE, "ReportEngine.createRenderTask: reportDocument={0} ", //$NON-NLS-1$
				reportDocument );
		return new ActuateRenderTask( this, reportDocument );
	}
	
	@Override
	public IRenderTask createRenderTask( IReportDocument reportDocument,
			IReportRunnable reportRunnable )
	{
		logger.log( java.util.logging.Level.FINE, "ReportEngine.createRenderTask: reportDocument={0}, runnable={1}", //$NON-NLS-1$
				new Object[]{ reportDocument, reportRunnable } );
		return new ActuateRenderTask( this, reportRunnable, reportDocument );
	}
	
	/**
	 * Reads every extension registered at the engine extension point, but only each extension's
	 * first configuration element. Objects that do not implement IActuateEngineExtension are
	 * skipped silently, and any exception is logged so that the remaining extensions still load.
	 */
	protected synchronized void loadEngineExtensions( )
	{
		IExtensionRegistry regestries = Platform.getExtensionRegistry( );
		IExtensionPoint extensionPoint = regestries
				.getExtensionPoint( ACTUATE_BIRT_NAME_SPACE +".report.engine.engineExtension" );
		IExtension[] exts = extensionPoint.getExtensions( );

		for ( IExtension ext : exts )
		{
			try
			{
				IConfigurationElement[] configs = ext
						.getConfigurationElements( );
				if ( configs != null && configs.length > 0 )
				{
					String name = configs[0].getAttribute( "name" );
					Object extension = configs[0]
							.createExecutableExtension( "class" );

					if ( extension != null
							&& extension instanceof IActuateEngineExtension )
					{
						IActuateEngineExtension engineExt = (IActuateEngineExtension) extension;
						// start comes before put, so an extension whose start throws is never
						// added to the map.
						engineExt.start( this );
						extensions.put( name, engineExt );
					}
				}
			}
			catch ( Exception ex )
			{
				logger.log( Level.WARNING, "Failed to load the extension from "
						+ ext, ex );
			}
		}
	}

	public synchronized IActuateEngineExtension getExtension( String name )
	{
		return this.extensions.get( name );
	}

	/**
	 * Calls destory on each stored extension and then clears the map, so getExtension returns null
	 * afterwards.
	 */
	protected synchronized void unloadEngineExtensions( )
	{
		for ( Map.Entry<String, IActuateEngineExtension> entry : extensions
				.entrySet( ) )
		{
			IActuateEngineExtension extension = entry.getValue( );
			if ( extension != null )
				extension.destory( );
		}
		extensions.clear( );
	}
}
