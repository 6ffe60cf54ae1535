package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;

/**
 * Runs a data mart design into a storage, all its data objects or the ones selected.
 */
public interface IDatamartRunTask extends IEngineTask
{
	void setDatamartRunnable( IDatamartRunnable runnable );

	/**
	 * The storage is given by name here, or as an opened storage in the overload below.
	 */
	void setDatamartStorage( String storageName );

	void setDatamartStorage( IDatamartStorage storage );

	void setDataObject( String dataObjectName, String type );

	/**
	 * Names and types are paired by position.
	 */
	void setDataObject( String[] dataObjectNames, String[] types );

	void setUpdatable( boolean update );

	void run( ) throws BirtException;
}
