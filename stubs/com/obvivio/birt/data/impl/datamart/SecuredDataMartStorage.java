/*
 * Stand-in for the stored data of a data mart read under the user's security, in the
 * data-engine extension that no registry serves: the storage and whether security applies. The
 * stored results hold no access rules, so every stored row is read.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.core.DataException;

public class SecuredDataMartStorage implements IDataMartStorage
{

	protected IDataMartStorage storage;
	protected boolean enableSecurity;

	public SecuredDataMartStorage( IDataMartStorage storage, boolean enableSecurity )
	{
		this.storage = storage;
		this.enableSecurity = enableSecurity;
	}

	public IQueryResults getQueryResults( String queryName ) throws DataException
	{
		return storage.getQueryResults( queryName );
	}

	/**
	 * Nothing to release: the wrapped storage is shared and closed by its owner.
	 */
	public void close( )
	{
	}
}
