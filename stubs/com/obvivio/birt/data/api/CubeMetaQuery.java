/*
 * Stand-in for the cube metadata query of the data-engine extension that no registry serves.
 * Eclipse BIRT's data engine cannot answer it: it runs it as an empty cube query on the named cube
 * and returns no ICubeResults.
 */
package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;

public class CubeMetaQuery extends CubeQueryDefinition
{

	public CubeMetaQuery( String cubeName )
	{
		super( cubeName );
	}
}
