/*
 * Writes per-gadget message lists in the layout RunStatusReader expects, using an index stream and
 * a data stream. The constructor reserves a gadget count of zero at the start of the index. Each
 * writeRunTaskStatus call appends the gadget name and the record offset to the index, and a
 * message count and the strings to the data stream. close seeks back and writes the real count, so
 * every record must be written before close.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.util.IOUtil;

public class RunStatusWriter
{

	protected RAOutputStream runStatusStream;
	protected RAOutputStream runStatusIndexStream;
	/**
	 * Counts the records written so far. close stores this value as the count the reader loads
	 * first.
	 */
	private int problemGadgetNumber = 0;

	protected static Logger logger = Logger.getLogger( RunStatusWriter.class
			.getName( ) );

	public RunStatusWriter( IDocArchiveWriter writer )
	{
		try
		{
			runStatusIndexStream = writer.createRandomAccessStream( "/runStatus.idx" );
			runStatusStream = writer.createRandomAccessStream( "/runStatus" );
			// Placeholder count, overwritten in close. For example, after three writeRunTaskStatus
			// calls, close writes 3 at offset 0.
			runStatusIndexStream.writeInt( 0 );
		}
		catch ( IOException ex )
		{
			logger.log( Level.WARNING,
					"Unable to create stream to write run task status" );
			close( );
		}
	}

	public void close( )
	{
		try
		{
			if ( runStatusIndexStream != null )
			{
				// Seeking back to offset 0 puts the final count over the placeholder without
				// moving the index entries that follow it.
				runStatusIndexStream.seek( 0 );
				runStatusIndexStream.writeInt( problemGadgetNumber );
				runStatusIndexStream.close( );
				runStatusIndexStream = null;
			}
			if ( runStatusStream != null )
			{
				runStatusStream.close( );
				runStatusStream = null;
			}
		}
		catch ( IOException ex )
		{
			logger.log( Level.WARNING,
					"Unable to close the stream used to write run task status" );
		}
	}

	/**
	 * Reused buffer. It is reset before each string so that only that string's encoded bytes are
	 * copied to the target stream.
	 */
	private ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream( );

	private DataOutputStream out = new DataOutputStream( writeBuffer );

	public void writeRunTaskStatus( String gadgetName,
			ArrayList<String> messages )
	{
		// After a failed construction or after close, the streams are null and records are skipped
		// silently.
		if ( runStatusStream == null || runStatusIndexStream == null )
		{
			return;
		}
		try
		{
			writeBuffer.reset( );
			IOUtil.writeString( out, gadgetName );
			runStatusIndexStream.write( writeBuffer.toByteArray( ) );
			// The offset is taken before the message count is written, so it points at the start
			// of this gadget's record.
			runStatusIndexStream.writeLong( runStatusStream.getOffset( ) );
			runStatusStream.writeInt( messages.size( ) );
			for ( String message : messages )
			{
				writeBuffer.reset( );
				IOUtil.writeString( out, message );
				runStatusStream.write( writeBuffer.toByteArray( ) );
			}
			// Incremented even for an empty message list. The reader then maps that gadget to an
			// empty list.
			problemGadgetNumber++;
		}
		catch ( IOException e )
		{
			logger.log( Level.WARNING,
					"Exception occured during writing run task status" );
		}
	}
}
