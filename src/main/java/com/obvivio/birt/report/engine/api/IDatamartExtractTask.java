/*
 * Extracts one data object from a data mart, given either as a runnable or as a storage;
 * getDataObjects lists the candidates, and isCube tells cubes from data sets.
 */
package com.obvivio.birt.report.engine.api;

import java.util.Collection;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IExtractionOption;

/**
 * Extracts a data object from a data mart design or storage.
 */
public interface IDatamartExtractTask extends IEngineTask
{
	void setDatamartRunnable( IDatamartRunnable runnable );

	void setDatamartStorage( IDatamartStorage storage );

	Collection<IResultSetItem> getDataObjects( ) throws BirtException;

	void setDataObject( String dataObjectName );

	/**
	 * Column selection, filters, sorts and a row limit narrow what extract returns or writes.
	 */
	void selectColumns( String[] columnNames );

	void setFilters( IFilterDefinition[] filters );

	void setSorts( ISortDefinition[] sorts );

	void setMaxRows( int maxRows );

	IResultSet extract( ) throws BirtException;

	void extract( IExtractionOption option ) throws BirtException;
}
