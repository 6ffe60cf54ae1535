/*
 * Stand-in for the stored data of a data mart read under the user's security, in the
 * data-engine extension that no registry serves: the storage and whether security applies.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

public class SecuredDataMartStorage implements IDataMartStorage
{

	protected IDataMartStorage storage;
	protected boolean enableSecurity;

	public SecuredDataMartStorage( IDataMartStorage storage, boolean enableSecurity )
	{
		this.storage = storage;
		this.enableSecurity = enableSecurity;
	}

	/**
	 * Nothing to release: the wrapped storage is shared and closed by its owner.
	 */
	public void close( )
	{
	}
}
