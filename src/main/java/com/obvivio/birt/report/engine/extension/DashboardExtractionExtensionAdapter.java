/*
 * No-op IDashboardExtractionExtension: initialize, output and release have empty bodies, so a
 * subclass can override just the callbacks it needs and keep silent defaults for the others.
 */
package com.obvivio.birt.report.engine.extension;

import com.obvivio.birt.report.engine.api.IDashboardExtractionOption;
import com.obvivio.birt.report.engine.api.IResultSet;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.script.IReportContext;

public class DashboardExtractionExtensionAdapter implements IDashboardExtractionExtension
{

	public void initialize( IReportContext context,
			IDashboardExtractionOption option ) throws BirtException
	{
	}

	public void output( IResultSet resultset ) throws BirtException
	{
	}

	public void release( )
	{
	}

}
