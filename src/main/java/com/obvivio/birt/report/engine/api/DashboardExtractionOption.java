package com.obvivio.birt.report.engine.api;

import java.util.Map;

import org.eclipse.birt.report.engine.api.DataExtractionOption;

/**
 * Dashboard extraction options, kept in the option map under the keys of DataExtractionOption.
 */
public class DashboardExtractionOption extends DataExtractionOption
		implements
			IDashboardExtractionOption
{
	/**
	 * Starts with no options set.
	 */
	public DashboardExtractionOption( )
	{
		super( );
	}

	/**
	 * Options are read from and written to the given map under the DataExtractionOption keys.
	 */
	public DashboardExtractionOption( Map options )
	{
		super( options );
	}
}
