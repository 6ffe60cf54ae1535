package com.obvivio.birt.report.engine;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.internal.ActuateReportEngineFactory;

import java.io.File;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the platform and one engine for the whole test run, as a caller does.
 */
public abstract class EngineTestCase
{
	protected static IActuateReportEngine engine;

	/**
	 * A fresh folder for each test method, for the documents it writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder( );

	@BeforeClass
	public static void startEngine( ) throws BirtException
	{
		// The field is static, so the platform starts and the engine is made once per JVM, not
		// once per test class.
		if ( engine == null )
		{
			EngineConfig config = new EngineConfig( );
			Platform.startup( config );
			engine = (IActuateReportEngine) new ActuateReportEngineFactory( )
					.createReportEngine( config );
		}
	}

	/**
	 * A shipped sample design of example/samples.
	 */
	protected static String sample( String name )
	{
		// Relative to the working directory, so tests must run from the project root.
		return new File( "example/samples", name ).getAbsolutePath( ); //$NON-NLS-1$
	}
}
