/*
 * Stand-in for the stored data of a data mart in the data-engine extension that no registry
 * serves: the archive that holds it. A data mart run stores each query's result the way BIRT's data
 * engine stores a report document's, and names it in the stream "/DataEngine/NamingRelation"; this
 * storage reads a result back with BIRT's data engine in presentation mode.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.mozilla.javascript.Scriptable;

public class DataMartStorage implements IDataMartStorage
{

	protected IArchiveFile archive;
	// the data session that reads the stored results, opened on first use
	protected DataRequestSession session;

	public DataMartStorage( IArchiveFile archive )
	{
		this.archive = archive;
	}

	public IQueryResults getQueryResults( String queryName ) throws DataException
	{
		try
		{
			ArchiveReader reader = new ArchiveReader( archive );
			Object resultsId = null;
			if ( reader.exists( "/DataEngine/NamingRelation" ) ) //$NON-NLS-1$
			{
				DataInputStream in = new DataInputStream( reader.getInputStream( "/DataEngine/NamingRelation" ) ); //$NON-NLS-1$
				IOUtil.readMap( in ); // the bookmarks
				resultsId = ( (Map<?, ?>) IOUtil.readMap( in ) ).get( queryName );
				in.close( );
			}
			if ( !( resultsId instanceof String ) )
			{
				throw new DataException( "The data mart storage holds no result of the query " + queryName ); //$NON-NLS-1$
			}
			if ( session == null )
			{
				DataSessionContext context = new DataSessionContext( DataSessionContext.MODE_PRESENTATION, null );
				context.setDocumentReader( reader );
				session = DataRequestSession.newSession( context );
			}
			QueryDefinition query = new QueryDefinition( );
			query.setQueryResultsID( (String) resultsId );
			return (IQueryResults) session.execute( session.prepare( query ), null, (Scriptable) null );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
		catch ( BirtException ex )
		{
			throw DataException.wrap( ex );
		}
	}

	/**
	 * Ends the data session; the archive is closed by its owner.
	 */
	public void close( )
	{
		if ( session != null )
		{
			session.shutdown( );
			session = null;
		}
	}
}
