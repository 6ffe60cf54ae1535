/*
 * Stand-in for a dashboard tab in the model extension that no registry serves: the one tab of a
 * stand-in dashboard holds one section and no free-form gadgets.
 */
package com.obvivio.birt.report.model.api.dashboard;

import java.util.Collections;
import java.util.List;

public class TabHandle implements ITabHandle
{

	protected SectionHandle section;

	public TabHandle( SectionHandle section )
	{
		this.section = section;
	}

	public List<ISectionHandle> getSections( )
	{
		return Collections.<ISectionHandle> singletonList( section );
	}

	public List<IGadgetItemHandle> getFreeFormGadgets( )
	{
		return Collections.emptyList( );
	}
}
