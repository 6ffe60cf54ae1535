/*
 * BirtException tagged with this engine's plugin id and no message arguments. The constructor that
 * takes only a cause reuses the cause's message, so it needs a non-null cause.
 */
package com.obvivio.birt.report.engine.internal;

import org.eclipse.birt.core.exception.BirtException;

/**
 * base exception class for report engine.
 * 
 */

public class EngineException extends BirtException
{

	private static final long serialVersionUID = 1L;
	protected static final String pluginId = "com.obvivio.birt.report.engine"; //$NON-NLS-1$

	public EngineException( String message, Throwable cause )
	{
		super( pluginId, message, (Object[]) null, cause );
	}

	public EngineException( String message )
	{
		this( message, null );
	}

	public EngineException( Throwable cause )
	{
		this( cause.getMessage( ), cause );
	}
}
