/*
 * Stand-in for the data set metadata query of the data-engine extension that no registry serves:
 * a query on the data set set by setDataSetName, which the data engine runs as a plain query; its
 * results carry the metadata.
 */
package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;

public class DataSetMetaQuery extends QueryDefinition
{
}
