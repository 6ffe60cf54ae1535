/*
 * Reads the per-gadget message lists that RunStatusWriter stores in a document archive. The index
 * stream "/runStatus.idx" holds a gadget count followed by name and offset pairs. The data stream
 * "/runStatus" holds, at each offset, a message count followed by that many strings. The
 * constructor loads the index into memory, getGenerationErrors seeks to each offset to rebuild the
 * lists, and getErrorsAsString joins one gadget's list. I/O failures are logged, and the caller
 * gets an empty map or null instead of an exception.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.util.IOUtil;

public class RunStatusReader
{

	protected RAInputStream runStatusStream;
	protected RAInputStream runStatusIndexStream;
	/**
	 * Stays null when the stored count is zero or the index could not be read. In either case
	 * getGenerationErrors returns the empty map.
	 */
	private HashMap<String, Long> gadgetIndex = null;

	protected static Logger logger = Logger.getLogger( RunStatusReader.class
			.getName( ) );

	public RunStatusReader( DashboardDocument document )
	{
		try
		{
			IDocArchiveReader reader = new ArchiveReader( document.getArchive( ) );
			runStatusIndexStream = reader.getStream( "/runStatus.idx" );
			runStatusStream = reader.getStream( "/runStatus" );
			DataInputStream idx = new DataInputStream( runStatusIndexStream );
			// The leading count is the one RunStatusWriter writes back at offset 0 when it closes.
			int gadgetNumber = idx.readInt( );
			if ( gadgetNumber > 0 )
			{
				gadgetIndex = new HashMap<String, Long>( );
				for ( int i = 0; i < gadgetNumber; i++ )
				{
					String gadgetName = IOUtil.readString( idx );
					long offset = IOUtil.readLong( idx );
					gadgetIndex.put( gadgetName, offset );
				}
			}
		}
		catch ( IOException e )
		{
			logger.log( Level.WARNING,
					"Unable to create stream to read run task status" );
			// Closing here nulls both streams, so later calls return the empty map instead of
			// reading from a broken stream.
			close( );
		}
	}

	/**
	 * Each reference is cleared after it is closed, so a second call does nothing.
	 */
	public void close( )
	{
		try
		{
			if ( runStatusIndexStream != null )
			{
				runStatusIndexStream.close( );
				runStatusIndexStream = null;
			}
			if ( runStatusStream != null )
			{
				runStatusStream.close( );
				runStatusStream = null;
			}
		}
		catch ( IOException e )
		{
			logger
					.log(
							Level.WARNING,
							"Unable to close the stream reading run task status" );
		}
	}

	/**
	 * Rebuilds the map for every gadget on each call, then joins one gadget's messages with a
	 * newline after each one. For example, ["a", "b"] gives "a\nb\n". Returns null if the gadget
	 * is absent or has no messages.
	 */
	public String getErrorsAsString( String gadget )
	{
		Map<String, List<String>> errMap = getGenerationErrors( );
		List<String> errList = errMap.get( gadget );
		if ( errList != null && !errList.isEmpty( ) )
		{
			StringBuilder message = new StringBuilder( );
			Iterator<String> itr = errList.iterator( );
			while ( itr.hasNext( ) )
			{
				String error = itr.next( );
				message.append( error ).append( "\n" );
			}
			return message.toString( );
		}
		return null;
	}

	public Map<String, List<String>> getGenerationErrors( )
	{
		if ( gadgetIndex != null && runStatusStream != null )
		{
			try
			{
				HashMap<String, List<String>> map = new HashMap<String, List<String>>( );
				for ( String gadget : gadgetIndex.keySet( ) )
				{
					Long offset = gadgetIndex.get( gadget );
					if ( offset == null )
					{
						continue;
					}
					// The offset is absolute: RunStatusWriter recorded it as the data stream's
					// position at the start of that gadget's record. A new DataInputStream reads
					// on from that point.
					runStatusStream.seek( offset );
					DataInputStream in = new DataInputStream( runStatusStream );
					int errorSize = IOUtil.readInt( in );
					if ( errorSize == 0 )
					{
						// A zero count maps to the shared immutable empty list, so callers must
						// not add to it.
						map.put( gadget, Collections.EMPTY_LIST );
						continue;
					}
					List<String> errors = new ArrayList<String>( errorSize );
					for ( int i = 0; i < errorSize; i++ )
					{
						errors.add( IOUtil.readString( in ) );
					}
					map.put( gadget, errors );
				}
				// Any IOException discards the partly built map, and the method falls through to
				// the empty map.
				return map;
			}
			catch ( IOException e )
			{
				logger
						.log( Level.WARNING,
								"Exception occured during reading run task status" );
			}
		}
		return Collections.EMPTY_MAP;
	}
}
