/*
 * Adds to IReportEngine the factory methods for two pipelines. In the first, a dashboard runnable
 * and a document feed a run task that writes the document, which render and extract tasks then
 * read. In the second, a data mart runnable feeds a run task that fills a storage, which an
 * extract task then reads. Most operations come as overloads taking a file name, or a system id
 * with a stream, or an archive, each with or without an options map.
 */
package com.obvivio.birt.report.engine.api;

import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;

import java.io.InputStream;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * The report engine with dashboards, data marts and engine extensions.
 */
public interface IActuateReportEngine extends IReportEngine
{
	/**
	 * EngineExample calls this in a finally block before Platform.shutdown.
	 */
	void destory( );

	IActuateEngineExtension getExtension( String name );

	IDashboardRunnable openDashboardDesign( String systemId, InputStream in,
			Map<String, Object> options ) throws BirtException;

	IDashboardRunnable openDashboardDesign( String fileName,
			Map<String, Object> options ) throws BirtException;

	IDashboardRunnable createDashboardRunnable( IDashboardHandle dashboard );

	/**
	 * The create methods give a document to run into, as EngineExample does before running
	 * gadgets; the open methods give one to read back for rendering.
	 */
	IDashboardDocument createDashboardDocument( String systemId,
			IArchiveFile af ) throws BirtException;

	IDashboardDocument createDashboardDocument( String systemId,
			IArchiveFile af, Map options ) throws BirtException;

	IDashboardDocument createDashboardDocument( String fileName, Map options )
			throws BirtException;

	IDashboardDocument createDashboardDocument( String fileName )
			throws BirtException;

	IDashboardDocument openDashboardDocument( IArchiveFile af );

	IDashboardDocument openDashboardDocument( IArchiveFile af, Map options );

	IDashboardDocument openDashboardDocument( String documentName )
			throws BirtException;

	IDashboardDocument openDashboardDocument( String documentName,
			Map options ) throws BirtException;

	/**
	 * Unlike the render and extract task factories, this one declares no BirtException.
	 */
	IDashboardRunTask createDashboardRunTask( );

	IDashboardRenderTask createDashboardRenderTask( ) throws BirtException;

	IDashboardExtractTask createDashboardExtractTask( ) throws BirtException;

	IDatamartRunnable openDatamartDesign( String fileName,
			Map<String, Object> options ) throws BirtException;

	IDatamartRunnable openDatamartDesign( String systemId, InputStream in,
			Map<String, Object> options ) throws BirtException;

	IDatamartRunnable createDatamartRunnable( DataMartHandle datamartHandle );

	/**
	 * createDatamartStorage and openDatamartStorage pair like the dashboard document methods:
	 * EngineExample runs into a storage by name, then opens it by that name to extract.
	 */
	IDatamartStorage createDatamartStorage( IArchiveFile af )
			throws BirtException;

	IDatamartStorage createDatamartStorage( IArchiveFile af, Map options )
			throws BirtException;

	IDatamartStorage createDatamartStorage( String fileName )
			throws BirtException;

	IDatamartStorage createDatamartStorage( String fileName, Map options )
			throws BirtException;

	IDatamartStorage openDatamartStorage( IArchiveFile af )
			throws BirtException;

	IDatamartStorage openDatamartStorage( IArchiveFile af, Map options )
			throws BirtException;

	IDatamartStorage openDatamartStorage( String fileName )
			throws BirtException;

	IDatamartStorage openDatamartStorage( String fileName, Map options )
			throws BirtException;

	IDatamartRunTask createDatamartRunTask( );

	IDatamartExtractTask createDatamartExtractTask( ) throws BirtException;

	ModuleHandle openModule( String fileName, Map<String, Object> options )
			throws BirtException;

	ModuleHandle openModule( String systemId, InputStream in,
			Map<String, Object> options ) throws BirtException;
}
