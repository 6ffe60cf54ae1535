/*
 * Extracts a cube from a report document, either returned as a result set or written out through
 * an extraction option.
 */
package com.obvivio.birt.report.engine.api;

import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IReportDocument;

/**
 * Extracts a cube of a report document; getCubes lists ICubeItem.
 */
public interface ICubeExtractionTask extends IEngineTask
{
	void setReportDocument( IReportDocument document );

	List getCubes( ) throws BirtException;

	void selectCube( String cube );

	/**
	 * ICubeExtractionResultSet reports -1 from getMaxRows when the rows are not limited.
	 */
	void setMaxRows( int maxRows );

	ICubeExtractionResultSet extract( ) throws BirtException;

	void extract( IExtractionOption option ) throws BirtException;
}
