package com.obvivio.birt.report.engine.internal.dashboard;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentWriter;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.presentation.ReportDocumentBuilder;

/**
 * Builds the report document of one gadget. The writer given is over the gadget's folder, so
 * its contents, pages and page hints land there.
 */
public class DashBoardDocumentBuilder extends ReportDocumentBuilder
{

	public DashBoardDocumentBuilder( ExecutionContext executionContext,
			ReportDocumentWriter document ) throws EngineException
	{
		super( executionContext, document );
	}

	/**
	 * The gadget's core stream also keeps the persistent variables set by its run, so a render
	 * of the gadget sees them.
	 */
	public void build( ) throws BirtException
	{
		super.build( );
		// Runs after the base build, so the variables saved are the ones the build has left in the
		// global beans.
		document.savePersistentObjects( executionContext.getGlobalBeans( ) );
	}
}
