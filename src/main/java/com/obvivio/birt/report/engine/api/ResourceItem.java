package com.obvivio.birt.report.engine.api;

/**
 * A resource a design uses: its type, its name, where it is deployed and whether it exists.
 */
public class ResourceItem
{
	private String resourceType;
	private String resourceName;
	/**
	 * Kept apart from the name: it is where the resource is placed when deployed.
	 */
	private String deployPath;
	private boolean exist;

	/**
	 * All four values are fixed here, and the class has no setters.
	 */
	public ResourceItem( String resourceType, String resourceName,
			String deployPath, boolean exist )
	{
		this.resourceType = resourceType;
		this.resourceName = resourceName;
		this.deployPath = deployPath;
		this.exist = exist;
	}

	public String getResourceType( )
	{
		return resourceType;
	}

	public String getResourceName( )
	{
		return resourceName;
	}

	public String getDeployPath( )
	{
		return deployPath;
	}

	public boolean isExist( )
	{
		return exist;
	}
}
