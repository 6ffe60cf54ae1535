package com.obvivio.birt.report.engine.api;

import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;

/**
 * A stored data mart: its design, the parameters and variables of its run, and its data.
 */
public interface IDatamartStorage
{
	String getName( );

	/**
	 * This is a String, unlike the int version in DatamartInfo.
	 */
	String getVersion( );

	IDatamartRunnable getDatamartRunnable( ) throws BirtException;

	/**
	 * The parameters and variables of the run that filled the storage.
	 */
	Map<String, Object> getParameters( );

	Map<String, Object> getVariables( );

	Map<String, String> getProperties( );

	void close( );
}
