/*
 * Declares callbacks for cube extraction output: initialize receives the report context and
 * extraction options, output receives a cube result set, and release frees held resources.
 */
package com.obvivio.birt.report.engine.extension;

import com.obvivio.birt.report.engine.api.ICubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.script.IReportContext;

public interface ICubeExtractionExtension
{
	public void initialize( IReportContext context,
			ICubeExtractionOption opt ) throws BirtException;

	public void output( ICubeExtractionResultSet cube )
			throws BirtException;

	public void release( );
}
