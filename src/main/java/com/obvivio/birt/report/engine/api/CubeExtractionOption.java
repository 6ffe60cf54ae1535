package com.obvivio.birt.report.engine.api;

import java.util.Map;

import org.eclipse.birt.report.engine.api.DataExtractionOption;

/**
 * Cube extraction options, kept in the option map under the keys of DataExtractionOption.
 */
public class CubeExtractionOption extends DataExtractionOption
		implements
			ICubeExtractionOption
{
	/**
	 * Starts with no options set.
	 */
	public CubeExtractionOption( )
	{
		super( );
	}

	/**
	 * Options are read from and written to the given map under the DataExtractionOption keys.
	 */
	public CubeExtractionOption( Map options )
	{
		super( options );
	}
}
