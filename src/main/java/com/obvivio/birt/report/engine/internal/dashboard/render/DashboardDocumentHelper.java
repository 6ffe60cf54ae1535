/*
 * Turns a stored dashboard document back into a runnable dashboard. It reads the design stream
 * from the document's archive and hands it to the engine taken from the caller's context. Failures
 * are reported to that context instead of being thrown.
 */
package com.obvivio.birt.report.engine.internal.dashboard.render;

import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.context.AcAbstractContext;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.dashboard.DashBoardDocumentConstants;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardDocument;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardRunnable;

import java.io.IOException;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.exception.BirtException;

public class DashboardDocumentHelper implements DashBoardDocumentConstants
{

	private DashboardDocument document;

	public DashboardDocumentHelper( DashboardDocument document )
	{
		this.document = document;
	}

	public DashboardRunnable getDashboardRunnable(
			AcAbstractContext reportContext )
	{
		ActuateReportEngine engine = reportContext.getReportEngine( );

		try
		{
			// Each call makes a new archive reader over the document's archive, and the design is
			// read from the stream named /design.
			IDocArchiveReader reader = new ArchiveReader( document.getArchive( ) );
			RAInputStream stream = reader.getInputStream( "/design" );

			IDashboardRunnable runnable = engine.openDashboardDesign( null,
					stream, reportContext.getAppContext( ) );

			// The cast assumes the engine returns this concrete type.
			return (DashboardRunnable) runnable;
		}
		catch ( BirtException ex )
		{
			reportContext.addException( ex );
		}
		catch ( IOException ex )
		{
			// I/O failures are wrapped so they are recorded as BirtException like engine errors,
			// and in both cases the method returns null.
			reportContext.addException( new BirtException( ex
					.getLocalizedMessage( ), ex ) );
		}

		return null;
	}

}
