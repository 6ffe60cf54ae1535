/*
 * Stand-in for a section of a dashboard tab in the model extension that no registry serves: it
 * holds the gadgets in their order.
 */
package com.obvivio.birt.report.model.api.dashboard;

import java.util.List;

public class SectionHandle implements ISectionHandle
{

	protected List<IGadgetItemHandle> gadgets;

	public SectionHandle( List<IGadgetItemHandle> gadgets )
	{
		this.gadgets = gadgets;
	}

	public List<IGadgetItemHandle> getAllGadgets( )
	{
		return gadgets;
	}
}
