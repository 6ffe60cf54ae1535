package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Handed in by the caller in the app context under this interface's full name; serves the data
 * marts that data sources name by URL. accessType: "latest", "specificVersion" or "transient".
 */
public interface IDatamartRepository
{
	IDatamartRunnable getDatamartDesign( String url ) throws BirtException;

	/**
	 * The info carries the storage, the version served and whether security applies to it.
	 */
	DatamartInfo getDatamartStorage( String url, String accessType,
			int version ) throws BirtException;

	/**
	 * Hands back a storage that was obtained from getDatamartStorage.
	 */
	void releaseDatamartStorage( IDatamartStorage storage )
			throws BirtException;
}
