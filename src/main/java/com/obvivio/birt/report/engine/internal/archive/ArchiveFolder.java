package com.obvivio.birt.report.engine.internal.archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.ArchiveUtil;
import org.eclipse.birt.core.archive.compound.ArchiveEntry;
import org.eclipse.birt.core.archive.compound.IArchiveFile;

/**
 * View of one folder of an archive as an archive of its own: with folder "/datamart/m1", the
 * entry "/core" of this view is the entry "/datamart/m1/core" of the archive. Listing, lookup and
 * removal see only the folder's entries, and names come back relative to the folder. The view
 * shares the archive: closing the view leaves the archive open.
 */
public class ArchiveFolder implements IArchiveFile
{

	/**
	 * Shared with its owner; this view never closes it.
	 */
	protected IArchiveFile af;
	protected String folder;

	/**
	 * A trailing separator on the folder is dropped, so "/datamart/m1/" and "/datamart/m1" give
	 * the same view.
	 */
	public ArchiveFolder( IArchiveFile af, String folder )
	{
		this.af = af;
		// Only one trailing separator is dropped. The folder "/" becomes "", which gives a view of
		// the whole archive.
		if ( folder.endsWith( ArchiveUtil.UNIX_SEPERATOR ) )
		{
			folder = folder.substring( 0, folder.length( ) - 1 );
		}
		this.folder = folder;
	}

	/**
	 * "core" and "/core" both become "<folder>/core"; null stands for the folder itself.
	 */
	protected String getRealPath( String name )
	{
		if ( name == null )
		{
			name = ArchiveUtil.UNIX_SEPERATOR;
		}
		if ( !name.startsWith( ArchiveUtil.UNIX_SEPERATOR ) )
		{
			name = ArchiveUtil.UNIX_SEPERATOR + name;
		}
		// The separator always comes from the name, so the folder string itself never ends with
		// one.
		return folder + name;
	}

	/**
	 * The archive's name followed by the folder, so views of different folders have different
	 * names.
	 */
	public String getName( )
	{
		return af.getName( ) + folder;
	}

	/**
	 * Does nothing: the archive belongs to whoever opened it.
	 */
	public void close( ) throws IOException
	{
	}

	public void flush( ) throws IOException
	{
		// Flushes the whole archive, not only this folder.
		af.flush( );
	}

	public void refresh( ) throws IOException
	{
		// Refreshes the whole archive, not only this folder.
		af.refresh( );
	}

	public boolean exists( String name )
	{
		return af.exists( getRealPath( name ) );
	}

	public void setCacheSize( long cacheSize )
	{
		// The cache belongs to the whole archive, so this also affects other views of it.
		af.setCacheSize( cacheSize );
	}

	public long getUsedCache( )
	{
		return af.getUsedCache( );
	}

	public ArchiveEntry openEntry( String name ) throws IOException
	{
		return af.openEntry( getRealPath( name ) );
	}

	/**
	 * Entries of the folder whose relative name starts with the pattern, named relative to the
	 * folder: "/datamart/m1/core" is listed as "/core". A null pattern lists the whole folder.
	 */
	public List<String> listEntries( String namePattern )
	{
		List<String> entries = new ArrayList<String>( );
		// The pattern carries the separator after the folder, so a sibling such as "/datamart/m10"
		// is not listed for "/datamart/m1". Every name found starts with the folder, which the
		// substring cuts off.
		for ( String name : af.listEntries( getRealPath( namePattern ) ) )
		{
			entries.add( name.substring( folder.length( ) ) );
		}
		return entries;
	}

	public ArchiveEntry createEntry( String name ) throws IOException
	{
		return af.createEntry( getRealPath( name ) );
	}

	public boolean removeEntry( String name ) throws IOException
	{
		return af.removeEntry( getRealPath( name ) );
	}

	public Object lockEntry( String name ) throws IOException
	{
		return af.lockEntry( getRealPath( name ) );
	}

	public void unlockEntry( Object locker ) throws IOException
	{
		// The locker came from lockEntry, which has already mapped the name.
		af.unlockEntry( locker );
	}

	public String getSystemId( )
	{
		// The archive's own id, unlike getName, which adds the folder.
		return af.getSystemId( );
	}

	public String getDependId( )
	{
		return af.getDependId( );
	}

	/**
	 * Only flushes: saving would also turn a transient archive into a kept file, which is its
	 * owner's choice.
	 */
	public void save( ) throws IOException
	{
		af.flush( );
	}

	/**
	 * The summed length of the folder's entries, up to the first one that cannot be read.
	 */
	public long getLength( )
	{
		long length = 0;
		try
		{
			for ( String name : listEntries( null ) )
			{
				// Each entry is opened only to read its length, then closed again.
				ArchiveEntry entry = openEntry( name );
				try
				{
					length += entry.getLength( );
				}
				finally
				{
					// Closed even when reading the length fails. A failed close also ends the sum.
					entry.close( );
				}
			}
		}
		catch ( IOException ex )
		{
			// the entries counted so far
		}
		return length;
	}
}
