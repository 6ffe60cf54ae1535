/*
 * Stand-in for the data mart repository of the data-engine extension that no registry serves:
 * where the data engine gets the stored data and the design of a data mart by name.
 */
package com.obvivio.birt.data.api;

import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import java.util.HashMap;

import org.eclipse.birt.data.engine.core.DataException;

public interface IDataMartRepository
{

	IDataMartStorage getDatamartStorage( String dataMartName ) throws DataException;

	IDataMartStorage getDatamartStorage( String dataMartName, String url,
			String accessType, int version ) throws DataException;

	IDataMartStorage createDatamartStorage( String uri,
			HashMap<String, Object> parameters ) throws DataException;

	IDataMartDesign getDatamartDesign( String dataMartName ) throws DataException;

	void releaseDataStorage( IDataMartStorage storage ) throws DataException;
}
