package com.obvivio.birt.report.engine.internal.datamart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.report.engine.EngineTestCase;
import com.obvivio.birt.report.engine.api.DatamartInfo;
import com.obvivio.birt.report.engine.api.IDatamartRepository;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExpressionType;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.elements.structures.ParamBinding;
import org.eclipse.birt.report.model.elements.interfaces.IInternalReportItemModel;
import org.junit.Test;

/**
 * When a cached data mart storage is reused for a data mart data source.
 */
public class DataStorageCacheTest extends EngineTestCase
{

	/**
	 * The factory comes from a design made only to build element handles for the sources below.
	 */
	private static final ElementFactory FACTORY = new DesignEngine( new DesignConfig( ) )
			.newSessionHandle( ULocale.ENGLISH ).createDesign( ).getElementFactory( );

	/**
	 * A data mart source with its access type, version and bound parameters: "name", "value"...,
	 * a null value for a parameter bound without expressions.
	 */
	private static class Source extends DataMartDataSourceHandle
	{

		/**
		 * Bindings are added through this table's PARAM_BINDINGS_PROP, and paramBindingsIterator
		 * reads them back from it.
		 */
		private final TableHandle bindings = FACTORY.newTableItem( "t" ); //$NON-NLS-1$
		private final Map<String, List<Expression>> values = new HashMap<String, List<Expression>>( );

		Source( String url, String accessType, int version, String... params ) throws Exception
		{
			super( FACTORY.newScriptDataSource( "s" ) ); //$NON-NLS-1$
			this.dataMartURL = url;
			this.accessType = accessType;
			this.dataMartVersion = version;
			// Parameters come in name/value pairs; an odd count fails on params[i + 1].
			for ( int i = 0; i < params.length; i += 2 )
			{
				ParamBinding binding = new ParamBinding( );
				binding.setParamName( params[i] );
				bindings.getPropertyHandle( IInternalReportItemModel.PARAM_BINDINGS_PROP ).addItem( binding );
				// A null value is stored as a null list, not an empty one, so "bound without
				// expressions" stays distinct.
				values.put( params[i], params[i + 1] == null ? null : Arrays.asList( new Expression(
						params[i + 1], ExpressionType.CONSTANT ) ) );
			}
		}

		public Iterator<ParamBindingHandle> paramBindingsIterator( )
		{
			return bindings.paramBindingsIterator( );
		}

		public List<Expression> getDatamartParameterValues( String name )
		{
			return values.get( name );
		}
	}

	@Test
	public void storedSourcesMatchOnUrlTypeAndPinnedVersion( ) throws Exception
	{
		DataStorageCache pinned = new DataStorageCache( new Source( "a", "specificVersion", 2, "p", "1" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A pinned storage keeps none of the bound parameters, so a later match cannot depend on
		// them.
		assertTrue( pinned.parameters.isEmpty( ) );
		// With specificVersion only URL, type and version count; the differing value of p is
		// ignored.
		assertTrue( pinned.matches( new Source( "a", "specificVersion", 2, "p", "2" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertFalse( pinned.matches( new Source( "a", "specificVersion", 3 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse( pinned.matches( new Source( "b", "specificVersion", 2 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse( pinned.matches( new Source( "a", "latest", 2 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$

		// "latest" matches any version: 1 here against 5.
		assertTrue( new DataStorageCache( new Source( "a", "latest", 1 ) ).matches( new Source( "a", "latest", 5 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// no access type is kept as specificVersion, which a source without one matches too
		DataStorageCache untyped = new DataStorageCache( new Source( "a", null, 2 ) ); //$NON-NLS-1$
		assertTrue( untyped.matches( new Source( "a", "specificVersion", 2 ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue( untyped.matches( new Source( "a", null, 2 ) ) ); //$NON-NLS-1$
	}

	@Test
	public void transientSourcesMatchOnTheirBoundParameterValues( ) throws Exception
	{
		DataStorageCache cache = new DataStorageCache( new Source( "a", "transient", -1, "p", "1", "q", null ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// For transient sources the order of the bindings and the version do not count.
		assertTrue( cache.matches( new Source( "a", "transient", 7, "q", null, "p", "1" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertFalse( cache.matches( new Source( "a", "transient", -1, "p", "2", "q", null ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// A null value and "1" differ.
		assertFalse( cache.matches( new Source( "a", "transient", -1, "p", "1", "q", "1" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// A missing binding and an extra one both break the match, even when their value is null.
		assertFalse( cache.matches( new Source( "a", "transient", -1, "p", "1" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertFalse( cache.matches( new Source( "a", "transient", -1, "p", "1", "q", null, "r", null ) ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		// the values "a", "b" are not the value "ab"
		Source split = new Source( "a", "transient", -1, "p", "ab" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// p is given the two values "a" and "b" in place of its single value.
		split.values.put( "p", Arrays.asList( new Expression( "a", ExpressionType.CONSTANT ), //$NON-NLS-1$ //$NON-NLS-2$
				new Expression( "b", ExpressionType.CONSTANT ) ) ); //$NON-NLS-1$
		assertFalse( new DataStorageCache( new Source( "a", "transient", -1, "p", "ab" ) ).matches( split ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * An entry appended to an archive without an index is read back when the repository is loaded again.
	 */
	@Test
	public void anAppendedEntryIsReadBackFromTheIndex( ) throws Exception
	{
		ArchiveFile af = new ArchiveFile( new File( folder.getRoot( ), "index" ).getPath( ), "rw" ); //$NON-NLS-1$ //$NON-NLS-2$
		TransientStorageRepository index = new TransientStorageRepository( (ActuateReportEngine) engine, af, false );
		DataStorageCache cache = new DataStorageCache( new Source( "u", "latest", 3 ) ); //$NON-NLS-1$ //$NON-NLS-2$
		index.cachedStorages.put( "m", cache ); //$NON-NLS-1$
		index.appendStroage( "m", cache ); //$NON-NLS-1$
		// A second repository on the same archive has nothing in memory, so these fields can only
		// come from the appended entry.
		DataStorageCache read = new TransientStorageRepository( (ActuateReportEngine) engine, af, false )
				.getDatamartStorage( "m" ); //$NON-NLS-1$
		assertEquals( "u latest 3", read.url + " " + read.accessType + " " + read.version ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		af.close( );
	}

	/**
	 * A data source's storage is asked of the caller's repository once, and again for a request that
	 * names another URL or version than the one before.
	 */
	@Test
	public void aRepositoryReusesAStorageForTheSameRequestOnly( ) throws Exception
	{
		ReportDesignHandle design = new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH )
				.createDesign( );
		// No access type or version is set on the source.
		DataMartDataSourceHandle mart = DataMartDataSourceHandle.create( design.getElementFactory( ), "mart" ); //$NON-NLS-1$
		mart.setDataMartURL( "a" ); //$NON-NLS-1$
		design.getDataSources( ).add( mart );
		final IDatamartStorage storage = engine.createDatamartStorage( new File( folder.getRoot( ), "a" ).getPath( ) ); //$NON-NLS-1$
		final List<String> asked = new ArrayList<String>( );
		IReportRunnable runnable = engine.openReportDesign( design );
		ExecutionContext context = new ExecutionContext( (EngineTask) engine.createGetParameterDefinitionTask( runnable ) );
		context.setRunnable( runnable );
		DteDatamartRepository repository = new DteDatamartRepository( context, new IDatamartRepository( ) {

			public IDatamartRunnable getDatamartDesign( String url )
			{
				return null;
			}

			public DatamartInfo getDatamartStorage( String url, String accessType, int version )
			{
				asked.add( url + " " + accessType + " " + version ); //$NON-NLS-1$ //$NON-NLS-2$
				// Every request gets the same storage, so only the request strings tell the calls
				// apart.
				return new DatamartInfo( storage, version, false );
			}

			public void releaseDatamartStorage( IDatamartStorage released )
			{
			}
		} );
		repository.getDatamartStorage( "mart" ); //$NON-NLS-1$
		repository.getDatamartStorage( "mart" ); //$NON-NLS-1$
		// Asks for URL "b"; the null access type is sent as specificVersion and the version as -1.
		repository.getDatamartStorage( "mart", "b", null, -1 ); //$NON-NLS-1$ //$NON-NLS-2$
		// The URL goes back to "a", which differs from the request before, so the repository is
		// asked again.
		repository.getDatamartStorage( "mart" ); //$NON-NLS-1$
		repository.getDatamartStorage( "mart", null, null, 2 ); //$NON-NLS-1$
		repository.close( );
		storage.close( );
		// The repeated plain request at 547 is the only one answered without asking.
		assertEquals( "[a specificVersion -1, b specificVersion -1, a specificVersion -1, a specificVersion 2]", //$NON-NLS-1$
				asked.toString( ) );
	}
}
