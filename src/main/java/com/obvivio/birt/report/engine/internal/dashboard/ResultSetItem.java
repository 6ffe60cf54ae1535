/*
 * Holds a result set's name, display name and cube flag, all fixed at construction, plus metadata
 * that can be set later.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.api.IResultSetItem;

import org.eclipse.birt.report.engine.api.IResultMetaData;

public class ResultSetItem implements IResultSetItem
{

	String name;

	String displayName;

	boolean isCube;
	
	/**
	 * Stays null until setResultMataData is called, so getResultMetaData returns null before then.
	 */
	IResultMetaData metadata;

	public ResultSetItem( String name, String displayName, boolean isCube )
	{
		this.name = name;
		this.displayName = displayName;
		this.isCube = isCube;
	}

	public String getResultSetName( )
	{
		return name;
	}

	public String getResultSetDisplayName( )
	{
		return displayName;
	}

	public boolean isCube( )
	{
		return isCube;
	}

	public void setResultMataData( IResultMetaData meta )
	{
		this.metadata = meta;
	}

	public IResultMetaData getResultMetaData( )
	{
		return metadata;
	}

}
