/*
 * Stand-in for the stored data of a data mart in the data-engine extension that no registry
 * serves; the data engine reads it.
 */
package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.core.DataException;

public interface IDataMartStorage
{

	/**
	 * @param queryName
	 *            the name of the data mart run's query: the element id of its data set
	 * @return the stored result of that query
	 * @throws DataException
	 *             when the storage holds none
	 */
	IQueryResults getQueryResults( String queryName ) throws DataException;

	void close( ) throws DataException;
}
