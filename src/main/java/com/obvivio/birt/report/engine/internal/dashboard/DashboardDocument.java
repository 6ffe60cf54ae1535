package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.datamart.TransientStorageRepository;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.model.api.util.DocumentUtil;

/**
 * A dashboard document over one archive. The root holds the document's core stream (tag, version,
 * parameters, persistent variables) and the design; each gadget's report document lives in a
 * folder named after the gadget, and the transient data marts under /datamart/.
 */
public class DashboardDocument implements IDashboardDocument,
		DashBoardDocumentConstants
{
	private static Logger logger = Logger.getLogger( DashboardDocument.class
			.getName( ) );

	protected ActuateReportEngine engine;
	protected String systemId;
	protected IArchiveFile archive;
	protected Map options;
	protected DashboardRunnable runnable;
	/**
	 * Empty until a run sets them or getDashboardRunnable reads them from the core stream;
	 * saveCoreStreams writes whatever is held here.
	 */
	protected HashMap parameters = new HashMap( );
	protected HashMap variables = new HashMap( );
	protected TransientStorageRepository transientRepository;

	public DashboardDocument( ActuateReportEngine engine, String systemId,
			IArchiveFile archive )
	{
		this( engine, systemId, archive, null );
	}

	public DashboardDocument( ActuateReportEngine engine, String systemId,
			IArchiveFile archive, Map options )
	{
		this.engine = engine;
		this.systemId = systemId;
		this.archive = archive;
		this.options = options;
	}

	public String getName( )
	{
		return systemId;
	}

	public IArchiveFile getArchive( )
	{
		return archive;
	}

	/**
	 * The runnable saved by a run on this object, otherwise the design read back from the
	 * document once its core stream proves it a dashboard document; the parameters and
	 * persistent variables of the core stream are read with it.
	 */
	public DashboardRunnable getDashboardRunnable( ) throws EngineException
	{
		// Once set, the runnable is kept and the core stream is not read again, so parameters and
		// variables stay as last set on this object.
		if ( runnable == null )
		{
			try
			{
				ArchiveReader reader = new ArchiveReader( archive );
				RAInputStream core = reader.getStream( CORE_STREAM );
				try
				{
					DataInputStream coreStream = new DataInputStream( core );
					String tag = IOUtil.readString( coreStream );
					if ( !DASHBOARD_DOCUMENT_TAG.equals( tag ) )
					{
						throw new IOException( Messages.getString(
								Messages.UNMATCH_DASHBOARD_DOCUMENT_TAG, tag ) );
					}
					// The version string is read past and not checked.
					IOUtil.readString( coreStream );
					ClassLoader loader = getClass( ).getClassLoader( );
					// Parameters, then variables: the order saveCoreStreams writes them.
					parameters = (HashMap) IOUtil.readMap( coreStream, loader );
					variables = (HashMap) IOUtil.readMap( coreStream, loader );
				}
				finally
				{
					// Closed before the design stream is opened.
					core.close( );
				}
				InputStream in = reader.getInputStream( DESIGN_STREAM );
				try
				{
					runnable = (DashboardRunnable) engine.openDashboardDesign(
							systemId, in, options );
				}
				finally
				{
					in.close( );
				}
			}
			catch ( IOException ex )
			{
				// This also carries the tag mismatch above, with its message kept.
				throw new EngineException( ex.getLocalizedMessage( ), ex );
			}
			catch ( BirtException ex )
			{
				throw new EngineException( ex );
			}
		}
		return runnable;
	}

	/**
	 * Writes the design, with its libraries folded in, to the design stream.
	 */
	public void saveDesign( DashboardRunnable runnable ) throws EngineException
	{
		// Kept even if the write below fails, so getDashboardRunnable then returns it without
		// reading the archive.
		this.runnable = runnable;
		try
		{
			RAOutputStream out = new ArchiveWriter( archive )
					.createRandomAccessStream( DESIGN_STREAM );
			try
			{
				DocumentUtil.serialize( runnable.getReport( ), out );
			}
			finally
			{
				out.close( );
			}
		}
		catch ( IOException ex )
		{
			throw new EngineException( "Error.FailedToSaveDesign", ex ); //$NON-NLS-1$
		}
	}

	/**
	 * Kept until the next saveCoreStreams.
	 */
	public void saveParamters( HashMap parameters )
	{
		this.parameters = parameters;
	}

	/**
	 * Rewrites the core stream at once, since it comes after the run's last saveCoreStreams.
	 */
	public void savePersistentObjects( Map variables )
	{
		// A copy, so later changes to the caller's map do not reach the saved values. A null map
		// throws here, before anything is written.
		this.variables = new HashMap( variables );
		try
		{
			saveCoreStreams( );
		}
		catch ( IOException ex )
		{
			// Only logged, so the caller goes on.
			logger.log( Level.SEVERE, "Failed to save the core stream", ex ); //$NON-NLS-1$
		}
	}

	public void saveCoreStreams( ) throws IOException
	{
		// Each call rewrites the whole core stream. The order is tag, version, parameters,
		// variables, which getDashboardRunnable reads back in the same order.
		RAOutputStream out = new ArchiveWriter( archive )
				.createRandomAccessStream( CORE_STREAM );
		try
		{
			DataOutputStream coreStream = new DataOutputStream( out );
			IOUtil.writeString( coreStream, DASHBOARD_DOCUMENT_TAG );
			IOUtil.writeString( coreStream, DASHBOARD_DOCUMENT_VERSION_1 );
			IOUtil.writeMap( coreStream, parameters );
			IOUtil.writeMap( coreStream, variables );
			// Only the underlying stream is closed, so the data stream is flushed first.
			coreStream.flush( );
		}
		finally
		{
			out.close( );
		}
	}

	/**
	 * The content stream of the gadget's report document.
	 */
	public RAInputStream getGadgetContent( String gadgetName )
			throws IOException
	{
		// The stream is looked up inside the gadget's folder, and the caller closes it.
		return new GadgetArchiveReader( new ArchiveReader( archive ),
				gadgetName ).getStream( CONTENT_STREAM );
	}

	/**
	 * One repository per document, shared by every task on it; refresh only counts when it is
	 * first opened.
	 */
	public synchronized TransientStorageRepository getTransientStroageRepository(
			boolean refresh ) throws BirtException
	{
		// The method is synchronized, so tasks that call it at the same time still share one
		// repository.
		if ( transientRepository == null )
		{
			try
			{
				transientRepository = new TransientStorageRepository( engine,
						archive, refresh );
			}
			catch ( IOException ex )
			{
				throw new EngineException( ex.getLocalizedMessage( ), ex );
			}
		}
		return transientRepository;
	}

	public void close( )
	{
		try
		{
			// The repository is closed before the archive it was opened over.
			if ( transientRepository != null )
			{
				transientRepository.close( );
				transientRepository = null;
			}
			archive.close( );
		}
		catch ( IOException ex )
		{
			logger.log( Level.WARNING, "Failed to close the dashboard document", ex ); //$NON-NLS-1$
		}
	}
}
