/*
 * Report content writer that adds no behaviour to ReportContentWriterV3. Its constructor passes
 * the archive writer and stream name straight to the superclass.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import java.io.IOException;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.report.engine.internal.document.IReportContentWriter;
import org.eclipse.birt.report.engine.internal.document.v3.ReportContentWriterV3;

public class GadgetContentWriter extends ReportContentWriterV3 implements
		IReportContentWriter
{

	public GadgetContentWriter( IDocArchiveWriter writer, String name )
			throws IOException
	{
		super( writer, name );
	}

	
}
