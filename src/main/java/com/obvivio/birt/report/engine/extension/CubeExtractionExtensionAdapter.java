/*
 * No-op ICubeExtractionExtension: initialize, output and release all have empty bodies, so a
 * subclass overrides only the callbacks it needs and keeps do-nothing defaults for the rest.
 */
package com.obvivio.birt.report.engine.extension;

import com.obvivio.birt.report.engine.api.ICubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.script.IReportContext;

public class CubeExtractionExtensionAdapter implements ICubeExtractionExtension
{
	public void initialize( IReportContext context, ICubeExtractionOption option )
			throws BirtException
	{
	}

	public void output( ICubeExtractionResultSet cube ) throws BirtException
	{
	}

	public void release( )
	{
	}

}
