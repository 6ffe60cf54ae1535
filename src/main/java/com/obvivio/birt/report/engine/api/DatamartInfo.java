package com.obvivio.birt.report.engine.api;

/**
 * What a data mart repository answers for a storage request: the storage, its version and
 * whether security applies to it.
 */
public class DatamartInfo
{
	private IDatamartStorage storage;
	/**
	 * This is an int, while IDatamartStorage.getVersion returns a String.
	 */
	private int version;
	private boolean securityEnabled;

	/**
	 * All three values are fixed here, and nothing changes them afterwards.
	 */
	public DatamartInfo( IDatamartStorage storage, int version,
			boolean securityEnabled )
	{
		this.storage = storage;
		this.version = version;
		this.securityEnabled = securityEnabled;
	}

	public IDatamartStorage getDatamartStorage( )
	{
		return storage;
	}

	public int getVersion( )
	{
		return version;
	}

	public boolean isSecurityEnabled( )
	{
		return securityEnabled;
	}
}
