/*
 * Stand-in for the stored data of a data mart in the data-engine extension that no registry
 * serves: the archive that holds it.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import org.eclipse.birt.core.archive.compound.IArchiveFile;

public class DataMartStorage implements IDataMartStorage
{

	protected IArchiveFile archive;

	public DataMartStorage( IArchiveFile archive )
	{
		this.archive = archive;
	}

	/**
	 * Nothing to release: the archive is closed by its owner.
	 */
	public void close( )
	{
	}
}
