/*
 * Factory that builds one EngineExtension for each engine passed in and reports the shared
 * extension name.
 */
package com.obvivio.birt.report.engine.extension;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.extension.engine.IReportEngineExtension;
import org.eclipse.birt.report.engine.extension.engine.IReportEngineExtensionFactory;

/**
 * The factory class for the engine extension
 * 
 */
public class EngineExtensionFactory implements IReportEngineExtensionFactory
{
	/**
	 * Also returned by EngineExtension.getExtensionName, so the factory and the extension report
	 * the same name.
	 */
	final static String EXTENSION_NAME = "actuate";

	public IReportEngineExtension createExtension( IReportEngine engine )
	{
		return new EngineExtension( engine );
	}

	public String getExtensionName( )
	{
		return EXTENSION_NAME;
	}

}
