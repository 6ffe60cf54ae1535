/*
 * Stand-in for the stored data of a data mart in the data-engine extension that no registry
 * serves; the data engine reads it.
 */
package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.data.engine.core.DataException;

public interface IDataMartStorage
{

	void close( ) throws DataException;
}
