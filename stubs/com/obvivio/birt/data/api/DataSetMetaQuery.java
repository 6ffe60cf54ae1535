/*
 * Stand-in for the data set metadata query of the data-engine extension that no registry serves:
 * a query on the data set set by setDataSetName, which the data engine runs as a plain query; it
 * binds every column of the data set, so its results carry the data set's column metadata.
 */
package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;

public class DataSetMetaQuery extends QueryDefinition
{

	public DataSetMetaQuery( )
	{
		super( true );
	}
}
