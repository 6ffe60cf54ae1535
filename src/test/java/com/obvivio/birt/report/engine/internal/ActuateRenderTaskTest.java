package com.obvivio.birt.report.engine.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.IActuateEngineExtension;
import com.obvivio.birt.report.engine.api.IActuateReportEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.junit.Test;

/**
 * Checks the render task's reportlet rule when a user ACL is given, and that destroy reaches the
 * engine's extensions.
 */
public class ActuateRenderTaskTest extends EngineTestCase
{
	private IReportDocument run( String design ) throws Exception
	{
		// Named after the design, so two designs in one test do not overwrite each other's
		// document.
		String doc = new File( folder.getRoot( ), design + ".rptdocument" ).getAbsolutePath( ); //$NON-NLS-1$
		IRunTask run = engine.createRunTask( engine.openReportDesign(
				new File( "src/test/resources/html", design ).getAbsolutePath( ) ) ); //$NON-NLS-1$
		run.run( doc );
		run.close( );
		// The caller closes the returned document.
		return engine.openReportDocument( doc );
	}

	/**
	 * Renders the document as the reportlet of bookmark b1, or in full when reportlet is false,
	 * with or without a user ACL in the app context; returns the HTML.
	 */
	private String render( IReportDocument document, boolean reportlet, boolean acl )
			throws Exception
	{
		IRenderTask task = engine.createRenderTask( document );
		if ( acl )
		{
			// Putting USER_ACL in the app context is what makes this a render with a user ACL.
			task.getAppContext( ).put( "USER_ACL", Collections.singletonList( "u1" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ( reportlet )
		{
			task.setReportlet( "b1" ); //$NON-NLS-1$
		}
		HTMLRenderOption option = new HTMLRenderOption( );
		option.setOutputFormat( "html" ); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		option.setOutputStream( out );
		task.setRenderOption( option );
		try
		{
			// Close runs even when render throws, so the refused case leaves no task open.
			task.render( );
		}
		finally
		{
			task.close( );
		}
		return out.toString( "UTF-8" ); //$NON-NLS-1$
	}

	@Test
	public void reportletRefusedWithUserAclOnAclDesign( ) throws Exception
	{
		IReportDocument document = run( "acl.rptdesign" ); //$NON-NLS-1$
		try
		{
			render( document, true, true );
			// Reaching this line means the reportlet was not refused.
			fail( );
		}
		catch ( EngineException e )
		{
			// BIRT's system id of a document is its design's
			assertTrue( e.getMessage( ), e.getMessage( ).contains( document.getSystemId( ) ) );
		}
		// passes without a user ACL, and as a full render with one
		assertTrue( render( document, true, false ).contains( "Hello" ) ); //$NON-NLS-1$
		// A full render is not limited by the user ACL.
		assertTrue( render( document, false, true ).contains( "Hello" ) ); //$NON-NLS-1$
		document.close( );
	}

	@Test
	public void reportletPassesWithUserAclWhenDesignHasNoAcl( ) throws Exception
	{
		IReportDocument document = run( "plain.rptdesign" ); //$NON-NLS-1$
		assertTrue( render( document, true, true ).contains( "Hello" ) ); //$NON-NLS-1$
		document.close( );
	}

	/**
	 * The engine's standard destroy also destroys its loaded extensions.
	 */
	@Test
	public void destroyDestroysExtensions( ) throws Exception
	{
		final List<String> calls = new ArrayList<String>( );
		// A separate engine, so destroying it leaves the shared engine running.
		ActuateReportEngine other = new ActuateReportEngine( new EngineConfig( ) );
		// Put straight into the extensions map, so no extension loading is needed.
		other.extensions.put( "e", new IActuateEngineExtension( ) //$NON-NLS-1$
		{
			public void start( IActuateReportEngine engine )
			{
			}

			// Must match the interface's method name as spelled, or this is not what destroy
			// calls.
			public void destory( )
			{
				calls.add( "destroyed" ); //$NON-NLS-1$
			}
		} );
		other.destroy( );
		// Exactly one entry: destroy reaches the extension once.
		assertEquals( Collections.singletonList( "destroyed" ), calls ); //$NON-NLS-1$
	}
}
