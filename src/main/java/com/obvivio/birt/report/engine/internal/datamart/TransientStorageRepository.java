/*
 * Keeps datamart storages inside a compound archive: one the caller supplies, or a temporary
 * archive file in the engine's temp directory that is removed on close or at JVM exit. Each
 * storage lives in its own folder under /datamart/, named after the data source. An index stream
 * /datamart/repository.txt records each entry's name, URL, version, parameters and access type.
 * The constructor loads that index unless a refresh is asked for, and the create methods update
 * the in-memory map and then rewrite the whole index. Lookups and creations synchronize on the
 * instance.
 */
package com.obvivio.birt.report.engine.internal.datamart;

import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.EngineException;
import com.obvivio.birt.report.engine.internal.archive.ArchiveFolder;
import com.obvivio.birt.report.engine.internal.datamart.storage.DatamartStorage;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.util.IOUtil;

public class TransientStorageRepository
{
	final static String DATAMART_REPOSITORY_INDEX = "/datamart/repository.txt"; //$NON-NLS-1$
	final static String DATAMART_REPOSITORY_ROOT  = "/datamart/"; //$NON-NLS-1$

	protected ActuateReportEngine engine;
	
	protected IArchiveFile af;
	// cached for multiple use offline data storage.
	protected HashMap<String, DataStorageCache> cachedStorages;
	/**
	 * Non-null only for a temporary archive this object created. close acts only then, so a
	 * caller-supplied archive stays open.
	 */
	private File tempArchive;
	/**
	 * Index format versions. Version 1 entries lack the version and access type fields and are
	 * read as transient; version 2 stores both.
	 */
	final static int VERSION_1 = 1;
	final static int VERSION_2 = 2;
	
	public TransientStorageRepository( ActuateReportEngine engine, IArchiveFile af, boolean refresh ) throws IOException, BirtException
	{
		this.engine = engine;
		if( af != null )
		{
			this.af = af;
		}
		else
		{
			String tmpDir = engine.getConfig( ).getTempDir( );
			// The name includes this instance's hash code so that separate repositories in one
			// temp directory normally get distinct files.
			String fileName = "tmp_archive" + this.hashCode( );
			tempArchive = new File( tmpDir,fileName );
			this.af = new ArchiveFile( tempArchive.getAbsolutePath(), "rwt" );
		}
		this.cachedStorages = new HashMap<String, DataStorageCache>( );
		// if true, force to reload all data, so don't load the transient datastorage repository
		if( !refresh )
		{
			this.loadStorages( );
		}
	}
	
	public void close( ) throws IOException
	{
		if( tempArchive != null )
		{
			try
			{
				// The archive is closed before the file is deleted. If deletion fails, the file is
				// scheduled for deletion at JVM exit.
				af.close( );
				if( tempArchive.delete( ) )
				{
					tempArchive = null;
				}
			}
			finally
			{
				if( tempArchive != null && tempArchive.exists( ) )
				{
					tempArchive.deleteOnExit( );
				}
			}
		}
	}
	/**
	 * load the cached storages from the index stream
	 */
	protected void loadStorages( ) throws IOException, BirtException
	{
		// Reads the format version int first; any value other than 1 is parsed as version 2. A
		// missing index leaves the map empty.
		ArchiveReader reader = new ArchiveReader( af );
		if( reader.exists( DATAMART_REPOSITORY_INDEX ) )
		{
			InputStream in = reader.getInputStream( DATAMART_REPOSITORY_INDEX );
			try
			{
				DataInputStream input = new DataInputStream( in );
				int version = IOUtil.readInt( input );
				if ( version == VERSION_1 )
				{
					loadStoragesV1( input );
				}
				else
				{
					loadStoragesV2( input );
				}
			}
			finally
			{
				in.close( );
			}
		}
		reader.close( );
	}
	
	protected void loadStoragesV1( DataInputStream in ) throws IOException, BirtException
	{
		int size = IOUtil.readInt( in );
		// The loaded map replaces the empty one made by the constructor and is sized by the stored
		// entry count.
		cachedStorages = new HashMap<String, DataStorageCache>( size );
		
		for ( int i = 0; i < size; i++ )
		{
			DataStorageCache cache = new DataStorageCache( );
			
			String name = IOUtil.readString( in );
			String url = IOUtil.readString( in );
			int paramCount = IOUtil.readInt( in );
			HashMap<String, String> params = new HashMap<String, String>( paramCount );
			for( int j = 0;j < paramCount; j ++)
			{
				String paramName = IOUtil.readString( in );
				String paramValue = IOUtil.readString( in );
				params.put( paramName, paramValue );
			}
			cache.parameters = params;
			cache.url = url;
			cache.accessType = DteDatamartRepository.ACCESS_TYPE_TRANSIENT;
			
			// Every version 1 entry opens its storage from its folder immediately.
			String datamartFolderName = DATAMART_REPOSITORY_ROOT + name;							
			ArchiveFolder archiveFolder = new ArchiveFolder( af, datamartFolderName );							
			cache.storage = (DatamartStorage)engine.openDatamartStorage( archiveFolder );
			cachedStorages.put( name, cache );
		}
	}
	
	protected void loadStoragesV2( DataInputStream in ) throws IOException, BirtException
	{
		int size = IOUtil.readInt( in );
		cachedStorages = new HashMap<String, DataStorageCache>( size );
		
		for ( int i = 0; i < size; i++ )
		{
			DataStorageCache cache = new DataStorageCache( );
			
			String name = IOUtil.readString( in );
			String url = IOUtil.readString( in );
			int version = IOUtil.readInt( in );
			int paramCount = IOUtil.readInt( in );
			HashMap<String, String> params = new HashMap<String, String>( paramCount );
			for( int j = 0;j < paramCount; j ++)
			{
				String paramName = IOUtil.readString( in );
				String paramValue = IOUtil.readString( in );
				params.put( paramName, paramValue );
			}
			String accessType = IOUtil.readString( in );
			cache.parameters = params;
			cache.url = url;
			cache.version = version;
			cache.accessType = accessType;
			// Only transient entries get a storage opened. Latest-access entries keep just the URL
			// and version, which DteDatamartRepository uses to pin the version it reopens.
			if ( DteDatamartRepository.ACCESS_TYPE_TRANSIENT.equals( accessType ) )
			{
				String datamartFolderName = DATAMART_REPOSITORY_ROOT + name;							
				ArchiveFolder archiveFolder = new ArchiveFolder( af, datamartFolderName );							
				cache.storage = (DatamartStorage)engine.openDatamartStorage( archiveFolder );
			}
			cachedStorages.put( name, cache );
		}
	}

	/**
	 * write the storages
	 * 
	 * @throws IOException
	 */

	protected void writeStorages( ) throws IOException
	{
		// Rewrites the index from scratch in the version 2 layout: format version and entry count,
		// then for each entry its name, URL, version, parameter count, name/value pairs and access
		// type. This is the order loadStoragesV2 reads. The writer is finished even if writing
		// fails.
		ArchiveWriter writer = new ArchiveWriter( af );
		try
		{
			OutputStream out = writer
					.createOutputStream( DATAMART_REPOSITORY_INDEX );
			try
			{
				DataOutputStream output = new DataOutputStream( out );
				IOUtil.writeInt( output, VERSION_2 );
				IOUtil.writeInt( output, cachedStorages.size( ) );
				for ( Map.Entry<String, DataStorageCache> entry : cachedStorages
						.entrySet( ) )
				{
					String name = entry.getKey( );
					DataStorageCache cache = entry.getValue( );
					IOUtil.writeString( output, name );
					IOUtil.writeString( output, cache.url );
					IOUtil.writeInt( output, cache.version );
					HashMap<String, String> params = cache.parameters;
					IOUtil.writeInt( output, params.size( ) );
					for ( Map.Entry<String, String> param : params.entrySet( ) )
					{
						IOUtil.writeString( output, param.getKey( ) );
						IOUtil.writeString( output, param.getValue( ) );
					}
					IOUtil.writeString( output, cache.accessType );
				}
				output.flush( );
				output.close( );
			}
			finally
			{
				out.close( );
			}
		}
		finally
		{
			writer.finish( );
		}
	}
	
	public synchronized DataStorageCache getTransientStorage( String dataMartName )
	{
		return cachedStorages.get( dataMartName );
	}
	
	protected void initializeIndexStream( ) throws IOException
	{
		// Writes an index header only: the format version and the current map size, with no
		// entries after it.
		ArchiveWriter writer = new ArchiveWriter( af );
		try
		{
			OutputStream out = writer
					.createOutputStream( DATAMART_REPOSITORY_INDEX );
			try
			{
				DataOutputStream output = new DataOutputStream( out );
				IOUtil.writeInt( output, VERSION_2 );
				IOUtil.writeInt( output, cachedStorages.size( ) );
				output.flush( );
				output.close( );
			}
			finally
			{
				out.close( );
			}
		}
		finally
		{
			writer.finish( );
		}
	}

	protected void appendStroage( String datamartName, DataStorageCache cache )
			throws IOException
	{
		// Appends one entry to the end of the index and patches the count that follows the format
		// version int. The count is taken from cachedStorages, so the entry must already be in the
		// map. Example: with 2 entries indexed and a third put into the map, the int at offset 4
		// becomes 3 and the new entry goes after the old ones.
		if( !af.exists( DATAMART_REPOSITORY_INDEX ) )
		{
			initializeIndexStream( );
		}
		ArchiveWriter writer = null;
		try
		{
			writer = new ArchiveWriter( af );
			RAOutputStream out = writer
					.openRandomAccessStream( DATAMART_REPOSITORY_INDEX );
			long length = out.length( );
			out.seek( 4 );
			IOUtil.writeInt( out, cachedStorages.size( ) );
			out.seek( length );
			try
			{
				DataOutputStream output = new DataOutputStream( out );
				IOUtil.writeString( output, datamartName );
				IOUtil.writeString( output, cache.url );
				IOUtil.writeInt( output, cache.version );
				HashMap<String, String> params = cache.parameters;
				IOUtil.writeInt( output, params.size( ) );
				for ( Map.Entry<String, String> param : params.entrySet( ) )
				{
					IOUtil.writeString( output, param.getKey( ) );
					IOUtil.writeString( output, param.getValue( ) );
				}
				IOUtil.writeString( output, cache.accessType );
				output.flush( );
			}
			finally
			{
				if ( out != null )
				{
					out.close( );
				}
			}
		}
		finally
		{
			if ( writer != null )
			{
				writer.finish( );
			}
		}
	}
	
	public synchronized DataStorageCache getDatamartStorage( String dataMartName )
	{
		return cachedStorages.get( dataMartName );
	}
	
	/**
	 * Registers an entry for a latest-access storage with the version the external repository
	 * returned, then persists the index. The caller fills in the storage, URL and security flag
	 * afterwards.
	 */
	public synchronized DataStorageCache createDatamartStorage( 
			DataMartDataSourceHandle dm, 
			int version ) throws BirtException
	{
		String dataMartName = dm.getQualifiedName( );
		DataStorageCache cache = new DataStorageCache( dm );
		cache.version = version;
		cachedStorages.put( dataMartName, cache );
		
		try
		{
			writeStorages( );
			return cache;
		}
		catch( IOException e )
		{
			throw new EngineException( e );
		}
	}

	/**
	 * Closes any open storage under the same name, empties its archive folder and opens a new
	 * writable storage there, then rewrites the index.
	 */
	public synchronized DataStorageCache createTransientStorage( 
			DataMartDataSourceHandle dm )
			throws BirtException
	{
		String dataMartName = dm.getQualifiedName( );
		// close the opened stroage
		DataStorageCache cache = cachedStorages.get( dataMartName );
		if( cache != null && cache.storage != null )
		{
			cache.storage.close( );
		}
		
		String datamartFolderName = DATAMART_REPOSITORY_ROOT + dataMartName;							
		ArchiveFolder archiveFolder = new ArchiveFolder( af, datamartFolderName );
		List<String> entries = archiveFolder.listEntries( null );
		for(String entry : entries)
		{
			// A failure to remove one entry does not stop the others from being removed.
			try
			{
				archiveFolder.removeEntry( entry );
			}
			catch(IOException ex)
			{
				
			}
		}
		
		// open for writer
		cache = new DataStorageCache( dm );
		// A fresh cache object replaces the old entry, so parameters and flags from the earlier
		// entry are not carried over.
		cache.storage = (DatamartStorage)engine.createDatamartStorage( archiveFolder );
		cachedStorages.put( dataMartName, cache );
		
		try
		{
			writeStorages( );
			return cache;
		}
		catch( IOException e )
		{
			throw new EngineException( e );
		}
	}
}
