/*
 * Declares callbacks for dashboard extraction output: initialize gets the report context and
 * extraction options, output gets a result set, and release frees held resources.
 */
package com.obvivio.birt.report.engine.extension;

import com.obvivio.birt.report.engine.api.IDashboardExtractionOption;
import com.obvivio.birt.report.engine.api.IResultSet;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.script.IReportContext;

public interface IDashboardExtractionExtension
{
	public void initialize( IReportContext context,
			IDashboardExtractionOption opt ) throws BirtException;

	public void output( IResultSet resultSet )
			throws BirtException;

	public void release( );
}
