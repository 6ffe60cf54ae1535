/*
 * Stand-in for a named dashboard gadget in the model extension that no registry serves.
 */
package com.obvivio.birt.report.model.api.dashboard;

public class GadgetItemHandle implements IGadgetItemHandle
{

	protected String name;
	protected IGadgetContentHandle content;

	public GadgetItemHandle( String name, IGadgetContentHandle content )
	{
		this.name = name;
		this.content = content;
	}

	public String getName( )
	{
		return name;
	}

	public IGadgetContentHandle getContent( )
	{
		return content;
	}
}
