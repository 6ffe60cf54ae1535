/*
 * Wraps a document archive reader so that a fixed set of standard report document stream paths is
 * redirected into a folder named after the gadget, while every other path passes through
 * unchanged. Stream, existence, listing and lock calls all translate their path through
 * getRealPath first. open, close, getName and listAllStreams reach the wrapped reader untouched,
 * so they act on the whole archive.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.eclipse.birt.core.archive.ArchiveUtil;
import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;

public class GadgetArchiveReader implements IDocArchiveReader
{
	/**
	 * Paths that each gadget keeps in its own folder. They are stored with a leading slash,
	 * because getRealPath adds one before the lookup. Matching is exact: "/content/page.dat" is
	 * redirected but "/content" is not.
	 */
	protected static HashSet<String> gagdgetStream = null;
	static
	{
		gagdgetStream = new HashSet<String>();
		gagdgetStream.add( "/core" );
		gagdgetStream.add( "/bookmark" );
		gagdgetStream.add( "/pages" );
		gagdgetStream.add( "/pages_index" );
		gagdgetStream.add( "/toc" );

		gagdgetStream.add( "/content/content.dat" );
		gagdgetStream.add( "/content/page.dat" );
		gagdgetStream.add( "/content/page.idx" );

		gagdgetStream.add( "/Data/hierarchy" );
		gagdgetStream.add( "/Data/snap_hierarchy" );
		gagdgetStream.add( "/reportlet" );
		gagdgetStream.add( "/reportletBookmarks" );
	}
	protected IDocArchiveReader reader;
	protected String gadgetName;

	public GadgetArchiveReader( IDocArchiveReader acrhiveReader,
			String gadgetName )
	{
		this.reader = acrhiveReader;
		this.gadgetName = gadgetName;
	}

	@Override
	public String getName( )
	{
		return reader.getName( );
	}

	@Override
	public void open( ) throws IOException
	{
		reader.open( );
	}

	/**
	 * Example with gadgetName "g1": "core" becomes "/core", is found in the set, and returns
	 * "/g1/core". "/other" is not in the set and is returned as "/other".
	 */
	protected String getRealPath( String relativePath )
	{
		if ( !relativePath.startsWith( ArchiveUtil.UNIX_SEPERATOR ) )
		{
			relativePath = ArchiveUtil.UNIX_SEPERATOR + relativePath;
		}
		if ( gagdgetStream.contains( relativePath ) )
		{
			return ArchiveUtil.UNIX_SEPERATOR + gadgetName + relativePath;
		}
		return relativePath;
	}

	@Override
	public RAInputStream getStream( String relativePath ) throws IOException
	{
		return reader.getStream( getRealPath( relativePath ) );
	}

	public RAInputStream getInputStream( String relativePath )
			throws IOException
	{
		return reader.getInputStream( getRealPath( relativePath ) );
	}

	@Override
	public boolean exists( String relativePath )
	{
		return reader.exists( getRealPath( relativePath ) );
	}

	/**
	 * The folder is remapped only if it is itself one of the listed paths, so most folders are
	 * listed from the archive root.
	 */
	@Override
	public List listStreams( String relativeStoragePath ) throws IOException
	{
		return reader.listStreams( getRealPath( relativeStoragePath ) );
	}

	@Override
	public List listAllStreams( ) throws IOException
	{
		return reader.listAllStreams( );
	}

	@Override
	public void close( ) throws IOException
	{
		reader.close( );
	}

	/**
	 * The lock path is redirected the same way as streams. unlock simply hands back the object
	 * that lock returned.
	 */
	public Object lock( String stream ) throws IOException
	{
		return reader.lock( getRealPath( stream ) );
	}

	public void unlock( Object locker )
	{
		reader.unlock( locker );
	}
}
