/*
 * Writes into a shared document archive with every path placed under a folder named after the
 * gadget. Unlike the reader, it prefixes all paths and not just a fixed set. initialize, finish,
 * flush, setStreamSorter and getArchiveFile go straight to the wrapped writer, so they act on the
 * whole archive and not only on this gadget's streams.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import java.io.IOException;
import java.util.List;

import org.eclipse.birt.core.archive.ArchiveUtil;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.IStreamSorter;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.IArchiveFile;

public class GadgetArchiveWriter implements IDocArchiveWriter
{

	/**
	 * The gadget name is used as the top-level folder for every stream created through this
	 * writer.
	 */
	protected String gadgetName;
	protected IDocArchiveWriter archiveWriter;

	public GadgetArchiveWriter( String gadgetName,
			IDocArchiveWriter archiveWriter )
	{
		this.gadgetName = gadgetName;
		this.archiveWriter = archiveWriter;
	}

	@Override
	public void initialize( ) throws IOException
	{
		archiveWriter.initialize( );
	}

	@Override
	public String getName( )
	{
		return archiveWriter.getName( );
	}

	/**
	 * Example with gadgetName "g1": both "core" and "/core" become "/g1/core". No path is exempt,
	 * so even "/runStatus" would land at "/g1/runStatus".
	 */
	protected String getRealPath( String relativePath )
	{
		if ( !relativePath.startsWith( ArchiveUtil.UNIX_SEPERATOR ) )
		{
			relativePath = ArchiveUtil.UNIX_SEPERATOR + relativePath;
		}
		return ArchiveUtil.UNIX_SEPERATOR + gadgetName + relativePath;
	}

	@Override
	public RAOutputStream createRandomAccessStream( String relativePath )
			throws IOException
	{
		return archiveWriter.createRandomAccessStream( getRealPath( relativePath ) );
	}

	@Override
	public RAOutputStream openRandomAccessStream( String relativePath )
			throws IOException
	{
		return archiveWriter.openRandomAccessStream( getRealPath( relativePath ) );
	}

	@Override
	public RAOutputStream createOutputStream( String relativePath )
			throws IOException
	{
		return archiveWriter.createOutputStream( getRealPath( relativePath ) );
	}

	@Override
	public RAOutputStream getOutputStream( String relativePath )
			throws IOException
	{
		return archiveWriter.getOutputStream( getRealPath( relativePath ) );
	}

	@Override
	public RAInputStream getInputStream( String relativePath )
			throws IOException
	{
		return archiveWriter.getInputStream( getRealPath( relativePath ) );
	}

	@Override
	public boolean dropStream( String relativePath )
	{
		return archiveWriter.dropStream( getRealPath( relativePath ) );
	}

	@Override
	public boolean exists( String relativePath )
	{
		return archiveWriter.exists( getRealPath( relativePath ) );
	}

	@Override
	public void setStreamSorter( IStreamSorter streamSorter )
	{
		archiveWriter.setStreamSorter( streamSorter );
	}

	/**
	 * Finishes the whole wrapped archive. Calling it for one gadget also completes the streams of
	 * all other writers that share the archive.
	 */
	@Override
	public void finish( ) throws IOException
	{
		archiveWriter.finish( );
	}

	@Override
	public void flush( ) throws IOException
	{
		archiveWriter.flush( );
	}

	public Object lock( String stream ) throws IOException
	{
		return archiveWriter.lock( getRealPath( stream ) );
	}

	public void unlock( Object locker )
	{
		archiveWriter.unlock( locker );
	}
	
	@Override
	public List listStreams( String relativeStoragePath )
			throws IOException
	{
		return archiveWriter.listStreams( getRealPath( relativeStoragePath ) );
	}

	/**
	 * Scoped to the gadget's folder: getRealPath("/") gives "/" + "g1" + "/" = "/g1/", so only
	 * streams under that folder are listed.
	 */
	@Override
	public List listAllStreams( ) throws IOException
	{
		return archiveWriter.listStreams( getRealPath( "/" ) );//$NON-NLS-1$
	}

	@Override
	public IArchiveFile getArchiveFile( )
	{
		return archiveWriter.getArchiveFile( );
	}

}
