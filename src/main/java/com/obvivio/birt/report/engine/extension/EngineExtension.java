/*
 * Report engine extension that decides whether a report needs the extra HTML processing and
 * supplies the generate and render extensions that carry design variables and client script into
 * the output. needExtension turns the work on only when the design has an onContentUpdate property
 * or any variables. createEngineTask adds a cube extraction task under one task name.
 */
package com.obvivio.birt.report.engine.extension;

import com.obvivio.birt.report.engine.api.ICubeExtractionTask;
import com.obvivio.birt.report.engine.html.GenerateExtension;
import com.obvivio.birt.report.engine.html.RenderExtension;
import com.obvivio.birt.report.engine.task.CubeExtractionTask;

import java.util.List;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.extension.engine.IGenerateExtension;
import org.eclipse.birt.report.engine.extension.engine.IRenderContext;
import org.eclipse.birt.report.engine.extension.engine.IRenderExtension;
import org.eclipse.birt.report.engine.extension.engine.IRunContext;
import org.eclipse.birt.report.engine.extension.engine.ReportEngineExtensionAdapter;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;

/**
 * The implementation of the engine extension
 *
 */
public class EngineExtension extends ReportEngineExtensionAdapter
{
	/**
	 * Package-private, so instances come from EngineExtensionFactory.createExtension.
	 */
	EngineExtension( IReportEngine engine )
	{
		super( engine );
	}

	/**
	 * Drops the engine reference inherited from the adapter, so a later createEngineTask on this
	 * instance would hand the cube task a null engine.
	 */
	public void close( )
	{
		// we clean all resources related to the engine
		engine = null;
	}

	public String getExtensionName( )
	{
		return EngineExtensionFactory.EXTENSION_NAME;
	}

	@Override
	public boolean needExtension( IReportRunnable report )
	{
		ReportDesignHandle design = (ReportDesignHandle) report
				.getDesignHandle( );
		String clientScripts = design
				.getStringProperty( "onContentUpdate" );
		List<VariableElementHandle> dataObjects = design.getAllVariables( );
		// Example: a design with no onContentUpdate property and zero variables returns false,
		// while either one alone is enough to return true.
		if ( clientScripts == null && dataObjects.isEmpty( ) )
		{
			return false;
		}

		return true;
	}
	
	@Override
	public ICubeExtractionTask createEngineTask(String name)
	{
		// Only the exact name "cubeExtract" yields a task, typed as data extraction; any other
		// name, including null, gives null.
		if ( "cubeExtract".equals( name ) )
		{
			return new CubeExtractionTask( engine, IEngineTask.TASK_DATAEXTRACTION );
		}
	   return null;
	}

	public IGenerateExtension createGenerateExtension( IRunContext runContext )
			throws EngineException
	{
		return new GenerateExtension( runContext );
	}

	public IRenderExtension createRenderExtension( IRenderContext context )
			throws EngineException
	{
		return new RenderExtension( context );
	}
}
