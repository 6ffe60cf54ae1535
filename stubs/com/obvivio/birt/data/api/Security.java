/*
 * Stand-in for the user security of the data-engine extension that no registry serves: the
 * groups of the user the data is read for.
 */
package com.obvivio.birt.data.api;

import java.util.List;

public class Security implements ISecurity
{

	protected List<String> groups;

	public Security( List<String> groups )
	{
		this.groups = groups;
	}

	public List<String> getGroups( )
	{
		return groups;
	}
}
