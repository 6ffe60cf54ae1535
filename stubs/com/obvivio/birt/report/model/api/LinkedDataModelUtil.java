/*
 * Stand-in for the checks on linked data models of the model extension that no registry serves.
 */
package com.obvivio.birt.report.model.api;

import java.util.Collections;
import java.util.List;

public class LinkedDataModelUtil
{

	/**
	 * @return the category columns of the model that name no column of its data: a stand-in
	 *         linked data model has no category columns
	 */
	public static List<CategoryColumnHandle> checkInvalidCategoryColumns(
			LinkedDataModelHandle linkedDataModel )
	{
		return Collections.emptyList( );
	}
}
