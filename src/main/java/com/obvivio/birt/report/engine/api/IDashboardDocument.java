package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;

/**
 * A dashboard document: the design it was run from and, per gadget, the run's output.
 */
public interface IDashboardDocument
{
	String getName( );

	/**
	 * Reads the design the document was run from, which can throw BirtException.
	 */
	IDashboardRunnable getDashboardRunnable( ) throws BirtException;

	void close( );
}
