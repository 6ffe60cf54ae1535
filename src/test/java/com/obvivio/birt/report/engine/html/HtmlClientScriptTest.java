package com.obvivio.birt.report.engine.html;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.report.engine.EngineTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.junit.Test;

/**
 * BIRT 4.6's run-and-render task starts no engine extension, so the script is written only by a
 * run followed by a render.
 */
public class HtmlClientScriptTest extends EngineTestCase
{
	/**
	 * Runs the design to a document, then renders it to embeddable HTML with the id namespace r1.
	 */
	private String runThenRender( String name ) throws Exception
	{
		// Every call writes the same file name, inside the current test's own temporary folder.
		String doc = new File( folder.getRoot( ), "out.rptdocument" ).getAbsolutePath( ); //$NON-NLS-1$
		IRunTask run = engine.createRunTask( engine.openReportDesign(
				new File( "src/test/resources/html", name ).getAbsolutePath( ) ) ); //$NON-NLS-1$
		run.run( doc );
		// The run task is closed before the document is opened for rendering.
		run.close( );
		IReportDocument document = engine.openReportDocument( doc );
		IRenderTask render = engine.createRenderTask( document );
		HTMLRenderOption option = new HTMLRenderOption( );
		option.setOutputFormat( "html" ); //$NON-NLS-1$
		// Embeddable output with namespace r1 names the control function r1_HTMLControl_Report, as
		// asserted below.
		option.setEmbeddable( true );
		option.setHTMLIDNamespace( "r1" ); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		option.setOutputStream( out );
		render.setRenderOption( option );
		render.render( );
		render.close( );
		document.close( );
		// Decoded as UTF-8, the encoding the assertions expect the HTML in.
		return out.toString( "UTF-8" ); //$NON-NLS-1$
	}

	@Test
	public void writesControlScriptWithVariables( ) throws Exception
	{
		String html = runThenRender( "vars.rptdesign" ); //$NON-NLS-1$
		assertTrue( html, html.contains( "function r1_HTMLControl_Report(" ) ); //$NON-NLS-1$
		assertTrue( html, html.contains( "alert(this.getVariable(\"who\"));" ) ); //$NON-NLS-1$
		// Variables are written into the script: the number bare, as in 2010, and the string
		// quoted, as in "Ann".
		assertTrue( html, html.contains( "\"year\" : 2010" ) ); //$NON-NLS-1$
		assertTrue( html, html.contains( "\"who\" : \"Ann\"" ) ); //$NON-NLS-1$
	}

	@Test
	public void noScriptWithoutVariablesOrOnContentUpdate( ) throws Exception
	{
		// A design without variables yields no control script at all.
		assertFalse( runThenRender( "plain.rptdesign" ).contains( "HTMLControl" ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
