/*
 * Lists the resources of a design, given by file name or by name with a stream; execute fills the
 * list that getResources returns, as EngineExample does.
 */
package com.obvivio.birt.report.engine.api;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;

/**
 * Lists the resources a design uses.
 */
public interface IListResourceTask extends IEngineTask
{
	void setReportDesign( String designFile );

	void setReportDesign( String designFile, InputStream designStream );

	void setOptions( Map<String, Object> options );

	void execute( ) throws BirtException;

	List<ResourceItem> getResources( );
}
