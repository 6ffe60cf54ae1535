/*
 * Extracts one named data object from a dashboard document, returned as a result set or written
 * through an extraction option such as DashboardExtractionOption.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IExtractionOption;

/**
 * Extracts a data object of a dashboard document.
 */
public interface IDashboardExtractTask extends IEngineTask
{
	void setDashboardDocument( IDashboardDocument document );

	void setDataObject( String dataObjectName );

	IResultSet extract( ) throws BirtException;

	void extract( IExtractionOption option ) throws BirtException;
}
