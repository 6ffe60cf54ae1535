/*
 * Makes the engine factory return ActuateReportEngine instances, building each one inside
 * AccessController.doPrivileged so that its constructor, extension loading included, runs with
 * this code's own permissions instead of the caller's.
 */
package com.obvivio.birt.report.engine.internal;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.impl.ReportEngineFactory;

public class ActuateReportEngineFactory extends ReportEngineFactory
{

	@Override
	public IReportEngine createReportEngine( final EngineConfig config )
	{
		return AccessController.doPrivileged( new PrivilegedAction<IReportEngine>( )
		{
			public IReportEngine run( )
			{
				return new ActuateReportEngine( config );
			}
		} );
	}
}
