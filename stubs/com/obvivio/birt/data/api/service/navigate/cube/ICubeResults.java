/*
 * Stand-in for the results of a cube metadata query of the data-engine extension that no
 * registry serves: the cube's metadata as a cube query. Eclipse BIRT's data engine returns none.
 */
package com.obvivio.birt.data.api.service.navigate.cube;

import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;

public interface ICubeResults extends IBaseQueryResults
{

	ICubeQueryDefinition getMeta( );
}
