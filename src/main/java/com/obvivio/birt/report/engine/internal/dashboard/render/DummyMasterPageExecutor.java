/*
 * Master page executor that builds no real page: executing it yields an empty placeholder page
 * bound to the given report, and it never creates child executors.
 */
package com.obvivio.birt.report.engine.internal.dashboard.render;

import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.impl.ReportContent;
import org.eclipse.birt.report.engine.internal.document.v4.ExecutorManager;
import org.eclipse.birt.report.engine.internal.document.v4.MasterPageExecutor;
import org.eclipse.birt.report.engine.internal.document.v4.ReportItemExecutor;
import org.eclipse.birt.report.engine.ir.MasterPageDesign;

public class DummyMasterPageExecutor extends MasterPageExecutor
{
	protected ReportContent report;

	public DummyMasterPageExecutor( ExecutorManager manager,
			MasterPageDesign pageDesign, ReportContent report )
	{
		super( manager, -1, pageDesign );
		this.report = report;
	}

	public IContent execute( )
	{
		// Each call creates a fresh placeholder page and stores it in the inherited content field.
		content = new DummyPageContent( report );
		return content;
	}

	protected ReportItemExecutor doCreateExecutor( long offset )
			throws Exception
	{
		return null;
	}

}
