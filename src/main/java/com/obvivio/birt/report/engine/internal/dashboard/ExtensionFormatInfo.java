/*
 * Holds an extension's id, output format, display name and configuration element, all set only in
 * the constructor and read through getters.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import org.eclipse.birt.core.framework.IConfigurationElement;

class ExtensionFormatInfo
{
	private String id, format, name;
	private IConfigurationElement extension;

	ExtensionFormatInfo( String id, String format, String name, IConfigurationElement extension )
	{
		this.id = id;
		this.format = format;
		this.name = name;
		this.extension = extension;
	}

	public String getId( )
	{
		return this.id;
	}

	public String getFormat( )
	{
		return this.format;
	}

	public String getName( )
	{
		return this.name;
	}

	public IConfigurationElement getExtension( )
	{
		return this.extension;
	}
}
