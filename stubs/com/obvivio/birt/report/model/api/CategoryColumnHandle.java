/*
 * Stand-in for a category column of a linked data model, in the model extension that no registry
 * serves. The stand-in model has no linked data models, so no instance exists.
 */
package com.obvivio.birt.report.model.api;

public abstract class CategoryColumnHandle
{

	public abstract String getName( );
}
