/*
 * Resolves the datamart data sources declared in the current module into designs and storages for
 * the data engine, on behalf of whichever engine task owns the execution context. The constructor
 * first picks the module and a refresh flag. It then takes a transient storage repository from the
 * task's dashboard document, or opens its own over the task's archive. Every storage lookup goes
 * through _getDatamartStorage. It fills a per-name cache from the transient repository or from the
 * external datamart repository, depending on the access type. Designs are built from those
 * storages and cached separately. close releases cached storages, clears both caches and drops the
 * context, module and repository references.
 */
package com.obvivio.birt.report.engine.internal.datamart;

import com.obvivio.birt.data.adapter.DataMartUtil;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.report.engine.api.DatamartInfo;
import com.obvivio.birt.report.engine.api.ICubeExtractionTask;
import com.obvivio.birt.report.engine.api.IDatamartRepository;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateEngineTask;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.EngineException;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardDocument;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardExtractTask;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardRenderTask;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardRunTask;
import com.obvivio.birt.report.engine.internal.datamart.storage.DatamartStorage;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentWriter;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;

public class DteDatamartRepository implements IDataMartRepository
{
	/**
	 * Access type values compared with DataMartDataSourceHandle.getAccessType() and stored in
	 * DataStorageCache.accessType. They are package-visible so TransientStorageRepository can tag
	 * the entries it loads.
	 */
	static final String ACCESS_TYPE_TRANSIENT = "transient"; //$NON-NLS-1$
	static final String ACCESS_TYPE_SPECIFIC_VERSION = "specificVersion"; //$NON-NLS-1$
	static final String ACCESS_TYPE_LATEST = "latest"; //$NON-NLS-1$
	
	protected ExecutionContext context;
	protected ActuateReportEngine engine;
	protected ModuleHandle moduleHandle;
	/**
	 * External datamart repository that serves non-transient storages and designs by URL; storages
	 * taken from it are handed back through releaseDatamartStorage.
	 */
	protected IDatamartRepository repository;
	/**
	 * Set only when the constructor opened its own transient repository. close shuts the
	 * repository down only in that case, leaving one owned by a dashboard document to that
	 * document.
	 */
	protected boolean closeTransientRepository;
	protected TransientStorageRepository transientRepository;

	/**
	 * Designs keyed by data source qualified name. They are kept until close, so a name's design
	 * is reused even after its storage cache entry has been replaced.
	 */
	protected HashMap<String, IDataMartDesign> cachedDesigns = new HashMap<String, IDataMartDesign>( );
	
	// cached for multiple use offline data storage.
	protected HashMap<String, DataStorageCache> cachedStorages = new HashMap<String, DataStorageCache>( );

	/**
	 * Finds the compound archive behind the current task. Dashboard and datamart run tasks supply
	 * it from their document or storage, report run tasks from the report document writer, and
	 * render or extraction tasks from the opened report document. The dashboard and datamart
	 * checks come first, so they win if such a task also implements a report task interface.
	 * Returns null for any other task, or when the writer or reader is not a compound archive one;
	 * TransientStorageRepository then falls back to a temporary file.
	 */
	private IArchiveFile getArchive( )
	{
		IEngineTask task = context.getEngineTask( );		
		if ( task instanceof DashboardRunTask )
		{
			DashboardDocument document = ((DashboardRunTask)task).getDashboardDocument();
			return document.getArchive();
		}
		if ( task instanceof DashboardRenderTask )
		{
			DashboardDocument document = ((DashboardRenderTask)task).getDashboardDocument();
			return document.getArchive();
		}
		if ( task instanceof DatamartRunTask )
		{
			DatamartStorage document = ((DatamartRunTask)task).getDatamartStorage();
			return document.getArchive();
		}
		else if ( task instanceof IRunTask )
		{
			ReportDocumentWriter writer = context.getReportDocWriter( );
			IDocArchiveWriter docWriter = writer.getArchive( );
			if ( docWriter instanceof ArchiveWriter )
			{
				return ( (ArchiveWriter) docWriter ).getArchive( );
			}
		}
		else if ( task instanceof IRenderTask )
		{
			IReportDocument document = context.getReportDocument( );
			IDocArchiveReader docReader = document.getArchive( );	
			if ( docReader instanceof ArchiveReader )
			{
				return ( (ArchiveReader) docReader ).getArchive( );
			}
		}
		else if ( task instanceof IDataExtractionTask )
		{
			IReportDocument document = context.getReportDocument( );
			IDocArchiveReader docReader = document.getArchive( );
			if ( docReader instanceof ArchiveReader )
			{
				return ( (ArchiveReader) docReader ).getArchive( );
			}
		}
		else if ( task instanceof ICubeExtractionTask )
		{
			IReportDocument document = context.getReportDocument( );
			IDocArchiveReader docReader = document.getArchive( );
			if ( docReader instanceof ArchiveReader )
			{
				return ( (ArchiveReader) docReader ).getArchive( );
			}
		}
		else if( task instanceof ActuateEngineTask )
		{
			return ( (ActuateEngineTask) task ).getArchive( );
		}
		return null;
	}
	
	/**
	 * Prefers the module carried by an ActuateEngineTask and otherwise uses the design held by the
	 * execution context.
	 */
	private ModuleHandle getModuleHandle( )
	{
		IEngineTask task = context.getEngineTask( );		
		if( task instanceof ActuateEngineTask )
		{
			return ( (ActuateEngineTask) task ).getModule( );
		}
		return context.getDesign( );
	}
	
	/**
	 * Returns the transient repository kept by the dashboard document of a dashboard run, render
	 * or extract task, passing the refresh flag on. It returns null for every other task, so the
	 * constructor builds its own.
	 */
	private TransientStorageRepository getTransientRepository( 
			boolean isRefreshTransientRepository ) throws BirtException
	{
		IEngineTask task = context.getEngineTask( );		
		if ( task instanceof DashboardRunTask )
		{
			DashboardDocument document = ((DashboardRunTask)task).getDashboardDocument();
			return document.getTransientStroageRepository( isRefreshTransientRepository );
		}
		if ( task instanceof DashboardRenderTask )
		{
			DashboardDocument document = ((DashboardRenderTask)task).getDashboardDocument();
			return document.getTransientStroageRepository( isRefreshTransientRepository );
		}
		if ( task instanceof DashboardExtractTask )
		{
			DashboardDocument document = ((DashboardExtractTask)task).getDashboardDocument();
			return document.getTransientStroageRepository( isRefreshTransientRepository );
		}
		return null;
	}
	
	/**
	 * Order matters: the context, engine and refresh flag must be set before the transient
	 * repository is obtained. Building a TransientStorageRepository with refresh off reads the
	 * stored index from the archive at once.
	 */
	public DteDatamartRepository( ExecutionContext context, 
			IDatamartRepository repository ) throws BirtException
	{
		this.context = context;
		engine = (ActuateReportEngine) context.getEngine( );
		moduleHandle = getModuleHandle( );
		boolean isRefreshTransientRepository = isRefreshTransientRepository( );
		this.transientRepository = getTransientRepository( isRefreshTransientRepository );
		// No document-owned repository: open one over the task archive, or over a temporary file
		// when getArchive returns null, and mark it to be closed by close.
		if( this.transientRepository == null )
		{
			IArchiveFile af = getArchive( );
			this.closeTransientRepository = true;
			try
			{
				transientRepository = new TransientStorageRepository( engine, af, isRefreshTransientRepository );
			}
			catch (IOException ex)
			{
				throw new EngineException( ex );
			}
		}
	
		this.repository = repository;
	}
	
	/**
	 * A null task yields false. When this returns true, a newly built transient repository skips
	 * loading its stored storages, so transient data is rebuilt.
	 */
	private boolean isRefreshTransientRepository()
	{
		IEngineTask task = context.getEngineTask( );
		if(task != null)
		{
			int taskType = task.getTaskType( );
			// only dashboard run tasks (101) and report run tasks refresh the transient repository
			if( ( 
					taskType == 101 || 
					 taskType == IEngineTask.TASK_RUN
				) && isRefreshData( ) )
			{
				return true;
			}
		}
		return false;
	}
		
	public IDataMartStorage createDatamartStorage( String uri,
			HashMap<String, Object> parameters )
			throws DataException
	{
		return null;
	}

	/**
	 * Builds the design for a named data source and caches it by name. Transient sources take the
	 * runnable from the storage already held in the transient repository, falling back to the
	 * external repository's design for the handle's URL. Other access types take it from the
	 * storage that _getDatamartStorage resolves with the handle's own URL, access type and
	 * version. Throws CAN_NOT_GET_DATAMART_DESIGN when no datamart data source has that name or no
	 * runnable was found.
	 */
	public IDataMartDesign getDatamartDesign( String dataMartName )
			throws DataException
	{
		IDataMartDesign cachedDesign = cachedDesigns.get( dataMartName );
		if( cachedDesign != null )
		{
			return cachedDesign;
		}
		DataMartDataSourceHandle dm = getDatamartHandle( dataMartName );
		if( dm != null )
		{
			DatamartRunnable runnable = null;
			String accessType = dm.getAccessType( );
			String url = dm.getDataMartURL( );
			try {
				if( ACCESS_TYPE_TRANSIENT.equals( accessType ) )
				{
					DataStorageCache cachedStorage = transientRepository.getTransientStorage( dataMartName );
					if( cachedStorage != null )
					{
						try
						{
							// If reading the runnable from the cached storage fails, the runnable
							// stays null and the external repository is asked below.
							runnable = (DatamartRunnable)cachedStorage.storage.getDatamartRunnable( );
						}
						catch (BirtException ex)
						{
							
						}
					}
					if( runnable == null )
					{
						runnable = (DatamartRunnable)repository.getDatamartDesign( url );
					}
				}
				else
				{
					DataStorageCache cachedStorage = _getDatamartStorage( dataMartName, null, null, -1 );
					if( cachedStorage != null )
					{
						runnable = (DatamartRunnable)cachedStorage.storage.getDatamartRunnable( );
					}
				}
				if( runnable != null )
				{
					try 
					{
						// The design is evaluated against the execution context's script context.
						// A DataException passes through unchanged, while other BirtExceptions are
						// wrapped with their error code.
						cachedDesign =  DataMartUtil.createDataMartDesign( 
								runnable.getDatamartDesign( ),
								this.context.getScriptContext( ) );
					}
					catch ( DataException de )
					{
						throw de;
					}
					catch (BirtException be)
					{
						throw new DataException( be.getErrorCode( ), be );
					}
					cachedDesigns.put( dataMartName, cachedDesign );
					return cachedDesign;
				}
			}
			catch (BirtException ex)
			{
				throw DataException.wrap( ex );
			}
		}
		throw new DataException( 
				Messages.getString( 
						Messages.CAN_NOT_GET_DATAMART_DESIGN, 
						dataMartName ) );
	}
	
	/**
	 * Linear scan of the module's data sources by qualified name. The first name match decides: if
	 * that source is not a datamart data source the result is null, even when a later source has
	 * the same name.
	 */
	private DataMartDataSourceHandle getDatamartHandle( String dataMartName )
	{
		List dataSources = this.moduleHandle.getAllDataSources( );
		Iterator iter = dataSources.iterator( );
		while( iter.hasNext( ) )
		{
			DataSourceHandle ds = (DataSourceHandle) iter.next( );
			if ( ds.getQualifiedName( ).equals( dataMartName ) )
			{
				if ( ds instanceof DataMartDataSourceHandle )
				{
					return (DataMartDataSourceHandle) ds;
				}
				return null;
			}
		}
		return null;
	}
	
	protected void releaseStorageCache( DataStorageCache cache )
			throws DataException
	{
		// Called when a per-name cache entry is replaced. A failure from the external repository
		// is rewrapped as a DataException that carries its localized message.
		if( !ACCESS_TYPE_TRANSIENT.equals( cache.accessType ) )
		{
			try
			{
				// transient storages are not released to the repository
				this.repository.releaseDatamartStorage( cache.storage );
			}
			catch (BirtException ex)
			{
				throw new DataException(ex.getLocalizedMessage( ), ex);
			}
		}
	}
	
	/**
	 * Uses the access type, URL and version declared on the named data source. Returns null only
	 * when the module has no datamart data source of that name.
	 */
	public IDataMartStorage getDatamartStorage( String dataMartName )
			throws DataException
	{
		try
		{
			DataStorageCache cachedStorage = _getDatamartStorage( dataMartName, null, null, -1 );
			
			if( cachedStorage == null )
			{
				return null;
			}
			// The returned wrapper carries the entry's security flag. That flag comes from the
			// repository's DatamartInfo, or, for transient storages, from a USER_ACL entry in the
			// app context.
			return new SecuredDataMartStorage( cachedStorage.storage.getDteStorage( ), 
					cachedStorage.enableSecuirty );
		}
		catch ( BirtException be )
		{
			throw DataException.wrap( be );
		}
	}
	
	/**
	 * 
	 * @param accessType: transient, latest, specificVersion
	 */
	public IDataMartStorage getDatamartStorage( String dataMartName, String url, String accessType, int version )
			throws DataException
	{
		try
		{
			// Explicit arguments override the handle. Example: url null, accessType "latest" and
			// version -1 use the handle's URL and version but force latest access.
			DataStorageCache cachedStorage = _getDatamartStorage( dataMartName, url, accessType, version );
			if( cachedStorage == null )
			{
				return null;
			}
			return new SecuredDataMartStorage( cachedStorage.storage.getDteStorage( ), 
					cachedStorage.enableSecuirty );
		}
		catch ( BirtException be )
		{
			throw DataException.wrap( be );
		}
	}
	
	protected boolean isRefreshData( )
	{
		// Only the Boolean TRUE value counts; the string "true" or any other object under
		// REFRESH_DATA leaves refresh off.
		Object obj = this.context.getAppContext( ).get( "REFRESH_DATA" ); //$NON-NLS-1$
		if( obj != null && obj.equals( Boolean.TRUE ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Null url or accessType and version -1 mean "take it from the data source handle". A missing
	 * access type defaults to specificVersion. The per-name cache is reused only while it still
	 * matches the handle and the requested url, access type and version; otherwise it is released
	 * and replaced. Null when the module has no datamart data source of that name.
	 */
	private DataStorageCache _getDatamartStorage( String dataMartName, String url, String accessType, int version )
			throws DataException
	{
		try
		{
			DataMartDataSourceHandle dm = getDatamartHandle( dataMartName );
			if( dm == null )
			{
				return null;
			}
			if( url == null )
			{
				url = dm.getDataMartURL( );
			}
			if( accessType == null )
			{
				accessType = dm.getAccessType( );
			}
			if( accessType == null )
			{
				accessType = ACCESS_TYPE_SPECIFIC_VERSION;
			}
			// -1 is the marker for the handle's version, so a caller cannot ask for version -1
			// explicitly.
			if( version == -1 )
			{
				version = dm.getDataMartVersion( );
			}
			
			DataStorageCache cachedStorage = cachedStorages.get( dataMartName );
			if( cachedStorage != null )
			{
				// Example: a cached entry with version 3 still matches a request for version 5
				// when both use latest access, because latest ignores the version. With
				// specificVersion, the same request releases and replaces the entry.
				if( cachedStorage.matches( dm ) && url.equals( cachedStorage.url )
						&& accessType.equals( cachedStorage.accessType )
						&& ( ACCESS_TYPE_LATEST.equals( accessType ) || version == cachedStorage.version ) )
				{
					return cachedStorage;
				}
				// clear the old object
				releaseStorageCache( cachedStorage );
				// The old entry is removed before the new lookup, so a failure below leaves no
				// stale entry under this name.
				cachedStorages.remove( dataMartName );
			}

			if( !ACCESS_TYPE_TRANSIENT.equals( accessType ) )
			{
				if ( ACCESS_TYPE_LATEST.equals( accessType ) )
				{
					// check from the trasient repository first;
					// if not exist, open from the repository
					DatamartInfo dmInfo = null;
					// A latest-access entry that the transient repository recorded for the same
					// URL pins the version it saw before. Repeated runs then reopen that version
					// as a specific version until REFRESH_DATA is set. A negative recorded version
					// is not reused.
					cachedStorage = transientRepository.getDatamartStorage( dataMartName );
					if( cachedStorage != null && !isRefreshData( ) && url.equals( cachedStorage.url ) )
					{
						int originalVersion = cachedStorage.version;
						if( originalVersion >= 0 )
						{
							dmInfo = repository.getDatamartStorage( url, ACCESS_TYPE_SPECIFIC_VERSION, originalVersion );
							version = originalVersion;
						}
					}
					// find the correct version, cache in the transientRespository object
					if ( dmInfo == null)
					{
						// Ask the external repository for the current storage and record the
						// version it actually returned. createDatamartStorage also rewrites the
						// archive index.
						dmInfo = repository.getDatamartStorage( url, accessType, version );
						cachedStorage = transientRepository.createDatamartStorage( dm, dmInfo.getVersion( ) );
					}
					// The entry from either branch gets the opened storage, its security flag and
					// its real version before it is cached here.
					cachedStorage.storage = (DatamartStorage)dmInfo.getDatamartStorage( );
					cachedStorage.enableSecuirty = dmInfo.isSecurityEnabled( );
					cachedStorage.version = dmInfo.getVersion( );
					cachedStorage.url = url;
					if( cachedStorage.storage == null )
					{
						throw new EngineException( 
								Messages.getString( 
										Messages.CAN_NOT_LOAD_DATAMART_STORAGE,
										url,
										version ) );
					}
					cachedStorages.put( dataMartName, cachedStorage );
					return cachedStorage;
				}
				else
				{
					// Specific-version access opens exactly the requested version and caches it
					// only in this object, not in the transient repository.
					cachedStorage = new DataStorageCache( dm );
					cachedStorage.url = url;
					cachedStorage.accessType = accessType;
					
					DatamartInfo dmInfo = this.repository.getDatamartStorage( url, accessType, version );
					cachedStorage.storage = (DatamartStorage)dmInfo.getDatamartStorage( );
					cachedStorage.enableSecuirty = dmInfo.isSecurityEnabled( );
					cachedStorage.version = version;
					if( cachedStorage.storage == null )
					{
						throw new EngineException( 
								Messages.getString( 
										Messages.CAN_NOT_LOAD_DATAMART_STORAGE,
										url,
										version ) );
					}
					cachedStorages.put( dataMartName, cachedStorage );
					return cachedStorage;
				}
			}
			else
			{
				// check from the trasient repository
				cachedStorage = transientRepository.getTransientStorage( dataMartName );
				// A stored transient storage is reused only while it still matches the handle.
				// Otherwise createTransientStorage empties its archive folder and opens a new
				// writable storage.
				if( cachedStorage != null && cachedStorage.matches( dm ) )
				{
					return cachedStorage;
				}
				// cache in the transientRespository object
				cachedStorage = transientRepository.createTransientStorage( dm );
				// enable security when a user ACL is present
				if(isSecurityEnable( ) )
				{
					cachedStorage.enableSecuirty = true;
				}
				// Transient entries are not put into cachedStorages, so close does not release
				// them; the transient repository keeps them.
				return cachedStorage;
			}
		}
		catch ( BirtException be )
		{
			throw DataException.wrap( be );
		}
	}

	protected boolean isSecurityEnable( )
	{
		// Any non-null USER_ACL value turns security on, whatever its type or content.
		Object aclObject = context.getAppContext( ).get( 
				"USER_ACL" ); //$NON-NLS-1$
		if ( aclObject != null )
		{
			return true;
		}
		return false;
	}
	
	public void releaseDataStorage( IDataMartStorage storage )
			throws DataException
	{
		
	}

	public void close( ) throws BirtException
	{
		// The finally block clears both caches and closes an owned transient repository even when
		// a release throws. The field is set to null even when closing fails, and that failure is
		// reported as an EngineException.
		try
		{
			for (Map.Entry<String, DataStorageCache> entry : cachedStorages.entrySet( ) )
			{
				DataStorageCache cachedStorage = entry.getValue( );
				IDatamartStorage storage = cachedStorage.storage;
				if( storage != null )
				{
					this.repository.releaseDatamartStorage( storage );
				}
			}
		}
		finally
		{
			cachedStorages.clear( );
			cachedDesigns.clear( );
			if( closeTransientRepository && transientRepository != null )
			{
				try
				{
					transientRepository.close( );
				}
				catch (IOException ex)
				{
					throw new EngineException(ex);
				}
				finally
				{
					transientRepository = null;
				}
			}
		}

		// These references are cleared only when no exception escaped above.
		context = null;
		moduleHandle = null;
		repository = null;
	}
}
