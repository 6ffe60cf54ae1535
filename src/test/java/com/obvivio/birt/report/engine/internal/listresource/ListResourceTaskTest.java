package com.obvivio.birt.report.engine.internal.listresource;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.IListResourceTask;
import com.obvivio.birt.report.engine.api.ResourceItem;

import java.io.File;

import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.junit.Test;

public class ListResourceTaskTest extends EngineTestCase
{
	/**
	 * The design includes a library, a script, a bundle and a CSS file, and shows one absent
	 * image twice, by a string literal in each quote.
	 */
	@Test
	public void listsEachResourceOnceSortedWithExistence( ) throws Exception
	{
		IListResourceTask task = new ListResourceTask( (ReportEngine) engine );
		task.setReportDesign( new File( "src/test/resources/listresource/res.rptdesign" ) //$NON-NLS-1$
				.getAbsolutePath( ) );
		task.execute( );
		StringBuilder sb = new StringBuilder( );
		for ( ResourceItem item : task.getResources( ) )
		{
			sb.append( item.getResourceType( ) ).append( ' ' ).append( item.getResourceName( ) )
					.append( ' ' ).append( item.isExist( ) ).append( '\n' );
		}
		// Closed only after the items are read. The assertion then runs on the copied text.
		task.close( );
		// Sorted by type, then by name. The image is referenced twice but listed once, and it is
		// reported false because it does not exist.
		assertEquals( "css style.css true\n" //$NON-NLS-1$
				+ "js script.js true\n" //$NON-NLS-1$
				+ "png img/absent.png false\n" //$NON-NLS-1$
				+ "properties messages.properties true\n" //$NON-NLS-1$
				+ "rptlibrary lib.rptlibrary true\n", sb.toString( ) ); //$NON-NLS-1$
	}
}
