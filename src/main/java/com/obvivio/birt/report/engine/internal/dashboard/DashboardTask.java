/*
 * Extracts data from a dashboard's module design and writes it out. Callers name a data set,
 * linked data model or cube, and can add filters, sorts, paging or a ready-made query. Extraction
 * then finds that object by name, defines it in a data request session that a subclass supplies,
 * runs the query and wraps the results as a QueryResultSet or CubeResultSet.
 * extract(IExtractionOption) merges the engine's default render options with the caller's options.
 * It then passes the result to a dashboard outputer extension or, if none matches, to a data or
 * cube extraction extension picked first by id and then by format. close() and cancel() act on the
 * session held in dteSession.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.data.api.CubeMetaQuery;
import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;
import com.obvivio.birt.report.engine.api.CubeExtractionOption;
import com.obvivio.birt.report.engine.api.DashboardExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeMetaData;
import com.obvivio.birt.report.engine.api.ICubeQueryBuilder;
import com.obvivio.birt.report.engine.api.ICubeResultSet;
import com.obvivio.birt.report.engine.api.IDashboardExtractionOption;
import com.obvivio.birt.report.engine.api.IQueryBuilder;
import com.obvivio.birt.report.engine.api.IQueryBuilderFactory;
import com.obvivio.birt.report.engine.api.IQueryResultSet;
import com.obvivio.birt.report.engine.api.IResultSet;
import com.obvivio.birt.report.engine.api.QueryBuilderFactory;
import com.obvivio.birt.report.engine.context.ActuateRunContext;
import com.obvivio.birt.report.engine.cube.CubeMetaData;
import com.obvivio.birt.report.engine.extension.ICubeExtractionExtension;
import com.obvivio.birt.report.engine.extension.IDashboardExtractionExtension;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.task.CubeExtractionResultSet;
import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBasePreparedQuery;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeElementFactory;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderContext;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ExtractionResults;
import org.eclipse.birt.report.engine.api.impl.ResultMetaData;
import org.eclipse.birt.report.engine.extension.IDataExtractionExtension;
import org.eclipse.birt.report.engine.script.internal.ReportContextImpl;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

/**
 * Subclasses supply getDataRequestSession() and override the no-argument extract(), which in this
 * class only throws.
 */
abstract public class DashboardTask extends EngineTask
{

	protected DashboardDocument document;
	protected DashboardRunnable runnable;

	/**
	 * Filter, sort, distinct and column settings; constructQuery reads them only when no query was
	 * set through setQuery.
	 */
	protected IFilterDefinition[] filters;
	protected ISortDefinition[] sorts;
	protected boolean distinctValue;
	/**
	 * Defaults to -1, the value extractQuery writes into a supplied query when it moves paging
	 * from the query to the output step.
	 */
	protected int maxRows = -1;
	/**
	 * Rows to skip before output; defaults to 0.
	 */
	protected int startRow;
	protected String[] selectColumns;

	/**
	 * Name looked up among data sets, linked data models and cubes; it must be non-null by the
	 * time extraction runs, because it is compared with equals.
	 */
	protected String dataObjectName;
	/**
	 * Null searches both data sets and cubes; "DATASET" or "CUBE" limits the search to one branch,
	 * and any other value matches nothing.
	 */
	protected String dataObjectType;

	/**
	 * When non-null, replaces the query built from the filter and sort fields; it must be an
	 * IQueryDefinition for data sets and an ICubeQueryDefinition for cubes, or extraction throws.
	 */
	protected IDataQueryDefinition query;
	
	/**
	 * Session cancelled by cancel() and shut down by close().
	 */
	protected DataRequestSession dteSession;

	protected ActuateRunContext context;

	protected IQueryBuilderFactory queryBuilderFactory;

	/**
	 * Set by extract(IExtractionOption) so that paging is applied when rows are written, not
	 * inside the data query.
	 */
	protected boolean extractByOptions;

	protected DashboardTask( ActuateReportEngine engine,
			IReportRunnable runnable, int taskType )
	{
		super( engine, runnable, taskType );
	}

	protected DashboardTask( ActuateReportEngine engine, int taskType )
	{
		super( engine, taskType );
	}

	public void setDataObject( String objectName )
	{
		// The assert runs only when assertions are enabled; with them off, a null name is stored
		// and fails later at lookup.
		assert ( objectName != null );

		this.dataObjectName = objectName;
	}
	
	public void setDataObject( String dataObjectType, String dataObjectName )
	{
		// Only the name is checked; a null type means search everything.
		assert ( dataObjectName != null );

		this.dataObjectType = dataObjectType;
		this.dataObjectName = dataObjectName;
	}

	public void setFilters( IFilterDefinition[] filters )
	{
		this.filters = filters;
	}

	public void setSorts( ISortDefinition[] sorts )
	{
		this.sorts = sorts;
	}

	public void setDistinctValuesOnly( boolean distinct )
	{
		this.distinctValue = distinct;
	}

	public void setMaxRows( int maxRows )
	{
		this.maxRows = maxRows;
	}

	public void setStartRow( int startRow )
	{
		this.startRow = startRow;
	}

	public void selectColumns( String[] columnNames )
	{
		this.selectColumns = columnNames;
	}

	public void setQuery( IDataQueryDefinition query )
	{
		this.query = query;
	}

	/**
	 * Cancels the data session first so running data work is stopped, then does the base task
	 * cancel.
	 */
	public void cancel( )
	{
		if ( dteSession != null )
		{
			dteSession.cancel( );
		}
		super.cancel( );
	}

	/**
	 * Wraps the options in a DashboardExtractionOption, runs extract(), merges engine defaults
	 * into the options and writes the result with the extension those options select.
	 */
	public void extract( IExtractionOption options ) throws BirtException
	{
		IDashboardExtractionOption option = null;
		if ( options == null )
		{
			option = new DashboardExtractionOption( );
		}
		else
		{
			option = new DashboardExtractionOption( options.getOptions( ) );
		}
		// Must be set before extract() runs, so that extractQuery and constructQuery leave
		// startRow and maxRows for the output step.
		extractByOptions = true;
		IResultSet rset = extract( );
		// Engine default options are merged after extraction; the returned object replaces the
		// local option.
		option = setupExtractionOption( option );
		IDashboardExtractionExtension extraction = createDashboardOutput( option );
		// With no dashboard outputer, the result set's concrete type decides between the data-set
		// path and the cube path.
		if ( extraction == null )
		{
			if ( rset instanceof QueryResultSet )
			{
				outputQueryResultSet( (QueryResultSet) rset,
						option );
			}
			else if ( rset instanceof CubeResultSet )
			{
				outputCubeResultSet( (CubeResultSet) rset,
						option );
			}
		}
		else
		{
			try
			{
				extraction.initialize( executionContext.getReportContext( ),
						option );
				extraction.output( rset );
			}
			finally
			{
				// Release runs even when initialize or output throws.
				extraction.release( );
			}
		}
	}

	/**
	 * Base version only; subclasses that support extraction must override it.
	 */
	public IResultSet extract( ) throws BirtException
	{
		throw new UnsupportedOperationException(
				"The extract interface has not been implemented yet!" );
	}
	
	/**
	 * Adapts every data source in the module and defines it in the session; nothing is defined
	 * when the session has no model adapter.
	 */
	protected void registerDataSources( ModuleHandle module, DataRequestSession session ) throws BirtException
	{
		List sources = module.getAllDataSources();
		Iterator it = sources.iterator();
		while (it.hasNext())
		{
			DataSourceHandle source = (DataSourceHandle)it.next();
			// register data source
			IModelAdapter adapter =  session.getModelAdaptor();
			if ( adapter != null )
			{
				BaseDataSourceDesign sDesign = adapter.adaptDataSource( source );
				session.defineDataSource( sDesign );
			}			
		}
	}

	/**
	 * Must run before any method that reads executionContext, such as the script context used when
	 * queries execute.
	 */
	protected void setupExecutionContext( )
	{
		context = new ActuateRunContext( this );
		executionContext = context;

		// The report context wraps the run context, so extensions initialized with it see the same
		// execution state.
		executionContext.setReportContext( new ReportContextImpl(
				executionContext ) );
	}

	protected abstract DataRequestSession getDataRequestSession( )
			throws BirtException;

	/**
	 * Public form of getDataRequestSession that turns a BirtException into an EngineException.
	 */
	public DataRequestSession getDataSession( ) throws EngineException
	{
		try
		{
			return getDataRequestSession( );
		}
		catch ( BirtException e )
		{
			throw new EngineException( e );
		}
	}

	protected void closeDataRequestSession( )
	{
		if ( dteSession != null )
		{
			// The field is cleared after shutdown so a second close() or cancel() skips the
			// session.
			dteSession.shutdown( );
			dteSession = null;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.birt.report.engine.api.impl.EngineTask#close()
	 */
	public void close( )
	{
		// The data session is shut down before the base task closes.
		closeDataRequestSession( );
		super.close( );
	}

	protected IResultSet extractByDataObjectName( ModuleHandle moduleDesign ) throws BirtException
	{
		return extractByDataObjectName( moduleDesign, dataObjectName, dataObjectType );
	}

	/**
	 * Search order is data sets, then linked data models read as data sets, then cubes, then
	 * linked data models read as cubes; the first name match wins. For example, with a null type,
	 * a linked data model named "Sales" is returned as a data set and is never tried as a cube.
	 * With type "CUBE", the data set branch is skipped entirely.
	 */
	protected IResultSet extractByDataObjectName( ModuleHandle moduleDesign,
			String dataObjectName, String dataObjectType ) throws BirtException
	{
		if ( dataObjectType == null || "DATASET".equals( dataObjectType ) )
		{
			SlotHandle datasets = moduleDesign.getDataSets( );
			for ( int i = 0; i < datasets.getCount( ); i++ )
			{
				DataSetHandle dataset = (DataSetHandle) datasets.get( i );
				String name = dataset.getName( );
				if ( dataObjectName.equals( name ) )
				{
					return extractQuery( dataset, moduleDesign );
				}
			}

			PropertyHandle linkedDataModels = LinkedDataModelHandle.getLinkedDataModels( moduleDesign );
			for ( int i = 0; i < linkedDataModels.getContentCount( ); i++ )
			{
				LinkedDataModelHandle linkedDataModel = (LinkedDataModelHandle) linkedDataModels.get( i );
				String name = linkedDataModel.getName( );
				if ( dataObjectName.equals( name ) )
				{
					return extractQuery( LinkedDataModelDataSetHandle.create( linkedDataModel ),
							moduleDesign );
				}
			}

		}
		if ( dataObjectType == null || "CUBE".equals( dataObjectType ) )
		{
			SlotHandle cubes = moduleDesign.getCubes( );
			for ( int i = 0; i < cubes.getCount( ); i++ )
			{
				CubeHandle cubeHandle = (CubeHandle) cubes.get( i );
				String name = cubeHandle.getName( );
				if ( dataObjectName.equals( name ) )
				{
					return extractCube( cubeHandle );
				}
			}

			PropertyHandle linkedDataModels = LinkedDataModelHandle.getLinkedDataModels( moduleDesign );
			for ( int i = 0; i < linkedDataModels.getContentCount( ); i++ )
			{
				LinkedDataModelHandle linkedDataModel = (LinkedDataModelHandle) linkedDataModels.get( i );
				String name = linkedDataModel.getName( );
				if ( dataObjectName.equals( name ) )
				{
					return extractCube( linkedDataModel, moduleDesign );
				}
			}

		}
		// Reached when no branch matched, including when the type is neither null, "DATASET" nor
		// "CUBE".
		throw new BirtException( Messages.getString(
				Messages.DATA_OBJECT_NOT_DEFINED, dataObjectName ) );
	}

	/**
	 * Returns null instead of throwing when the data engine raises a DataException, also when the
	 * data session hands it on wrapped in an AdapterException. Callers must handle a null result.
	 */
	protected IResultMetaData createMetaData( DataSetHandle dataSet )
			throws BirtException
	{
		try
		{
			// A metadata-only query on the named data set; it returns column descriptions, not
			// rows.
			DataSetMetaQuery query = new DataSetMetaQuery( );
			query.setDataSetName( dataSet.getName( ) );

			DataRequestSession session = getDataRequestSession( );
			IModelAdapter adapter = session.getModelAdaptor( );
			if ( adapter != null )
			{
				BaseDataSetDesign sDesign = adapter.adaptDataSet( dataSet );
				// The data set is defined before prepare so the meta query can find it by name.
				session.defineDataSet( sDesign );
			}

			IBasePreparedQuery preparedQuery = session.prepare( query );
			// Null outer results: the query runs on its own, with the task's script context.
			IQueryResults result = (IQueryResults) session.execute( preparedQuery, null,
					executionContext.getScriptContext( ) );

			return new ResultMetaData( result.getResultMetaData( ) );
		}
		catch ( DataException ex )
		{
			return null;
		}
		catch ( AdapterException ex )
		{
			if ( ex.getCause( ) instanceof DataException )
			{
				return null;
			}
			throw ex;
		}
	}

	/**
	 * Defines the cube in the session and runs a CubeMetaQuery on it by name. Only a DataException
	 * becomes a null result here; other exceptions propagate.
	 */
	protected IResultMetaData createMetaData( CubeHandle cubeHandle )
			throws BirtException
	{
		try
		{

			DataRequestSession session = getDataRequestSession( );
			CubeMetaQuery query = new CubeMetaQuery( cubeHandle.getName( ) );

			session.defineCube( cubeHandle );
			IBasePreparedQuery preparedQuery = session.prepare( query );
			ICubeResults dteResult = (ICubeResults) session.execute( preparedQuery, null,
					executionContext.getScriptContext( ) );

			return new CubeMetaData( dteResult.getMeta( ) );
		}
		catch ( DataException ex )
		{
			return null;
		}
	}

	/**
	 * Wraps the linked data model in a data set handle so its metadata can be read as a data set.
	 * Returns null on a DataException, also when it arrives wrapped in an AdapterException.
	 */
	protected IResultMetaData createMetaData( LinkedDataModelHandle linkedDataSet )
			throws BirtException
	{
		try
		{
			DataSetMetaQuery query = new DataSetMetaQuery( );
			query.setDataSetName( linkedDataSet.getName( ) );

			DataRequestSession session = getDataRequestSession( );
			IModelAdapter adapter = session.getModelAdaptor( );
			if ( adapter != null )
			{

				// The same wrapper that extractQuery uses, so the meta query sees the linked model
				// under its own name.
				BaseDataSetDesign sDesign = adapter.adaptDataSet( LinkedDataModelDataSetHandle.create( linkedDataSet ) );
				session.defineDataSet( sDesign );
			}

			IBasePreparedQuery preparedQuery = session.prepare( query );
			IQueryResults result = (IQueryResults) session.execute( preparedQuery, null,
					executionContext.getScriptContext( ) );

			return new ResultMetaData( result.getResultMetaData( ) );
		}
		catch ( DataException ex )
		{
			return null;
		}
		catch ( AdapterException ex )
		{
			if ( ex.getCause( ) instanceof DataException )
			{
				return null;
			}
			throw ex;
		}
	}

	/**
	 * Looks up an outputer by extension id first and falls back to the output format; returns null
	 * when neither finds one, which sends extract() to the per-type output methods.
	 */
	protected IDashboardExtractionExtension createDashboardOutput(
			IDashboardExtractionOption option )
	{
		IDashboardExtractionExtension extraction = null;
		String extension = option.getExtension( );
		String format = null;

		if ( extension != null )
		{
			extraction = ExtensionManager.getInstance( )
					.createDashboardOutputerById( extension );
		}

		if ( extraction == null )
		{
			format = option.getOutputFormat( );
			if ( format != null )
			{
				extraction = ExtensionManager.getInstance( )
						.createDashboardOutputerByFormat( format );
			}
		}
		return extraction;
	}

	/**
	 * Builds a new option map in three layers: the engine's default render option, then the HTML
	 * emitter config, then the caller's options. Each later putAll overwrites equal keys, so a
	 * caller value for a key beats both defaults.
	 */
	protected IDashboardExtractionOption setupExtractionOption(
			IDashboardExtractionOption options )
	{
		HashMap allOptions = new HashMap( );
		HashMap configs = engine.getConfig( ).getEmitterConfigs( );
		IRenderOption defaultOptions = (IRenderOption) configs
				.get( "org.eclipse.birt.report.engine.api.EngineConfig.defaultRenderOption" );
		if ( defaultOptions != null )
		{
			allOptions.putAll( defaultOptions.getOptions( ) );
		}
		IRenderOption defaultHtmlOptions = (IRenderOption) configs
				.get( IRenderOption.OUTPUT_FORMAT_HTML );
		if ( defaultHtmlOptions != null )
		{
			allOptions.putAll( defaultHtmlOptions.getOptions( ) );
		}
		allOptions.putAll( options.getOptions( ) );

		Map appContext = executionContext.getAppContext( );
		// A render context already in the app context is kept; one is built from the merged HTML
		// options only when the key is absent.
		Object renderContext = appContext.get( "HTML_RENDER_CONTEXT" );
		if ( renderContext == null )
		{
			HTMLRenderContext htmlContext = new HTMLRenderContext( );
			HTMLRenderOption htmlOptions = new HTMLRenderOption( allOptions );
			htmlContext.setBaseImageURL( htmlOptions.getBaseImageURL( ) );
			htmlContext.setBaseURL( htmlOptions.getBaseURL( ) );
			htmlContext.setImageDirectory( htmlOptions.getImageDirectory( ) );
			htmlContext.setSupportedImageFormats( htmlOptions
					.getSupportedImageFormats( ) );
			htmlContext.setRenderOption( htmlOptions );
			appContext.put( "HTML_RENDER_CONTEXT", htmlContext );
		}

		return new DashboardExtractionOption(
				allOptions );
	}

	/**
	 * Picks a data extraction extension by id, then by format, and throws NO_PROPER_EXTRACTION
	 * when neither finds one.
	 */
	protected void outputQueryResultSet( QueryResultSet dataSet,
			IDashboardExtractionOption option ) throws BirtException
	{
		IDataExtractionExtension extraction = null;
		String extension = option.getExtension( );
		String format = null;

		if ( extension != null )
		{
			extraction = ExtensionManager.getInstance( )
					.createDataExtractionById( extension );
		}

		if ( extraction == null )
		{
			format = option.getOutputFormat( );
			if ( format != null )
			{
				extraction = ExtensionManager.getInstance( )
						.createDataExtractionByFormat( format );
			}
		}

		if ( extraction == null )
		{
			throw new BirtException( Messages
					.getString( Messages.NO_PROPER_EXTRACTION ) );
		}

		DataExtractionOption dataOpt = new DataExtractionOption( option
				.getOptions( ) );
		// Metadata is read from the result iterator of the executed query.
		ResultMetaData meta = new ResultMetaData( dataSet.getMetaData( ) );
		try
		{
			extraction.initialize( executionContext.getReportContext( ), dataOpt );
			// Paging is applied here: selectColumns, startRow and maxRows come from the task
			// fields, which extractQuery may have taken from a supplied query.
			extraction.output( new ExtractionResults( dataSet.getDteResult( ),
					meta, selectColumns, startRow, maxRows, null ) );
		}
		finally
		{
			extraction.release( );
		}
	}

	/**
	 * Cube counterpart of outputQueryResultSet; it uses the same id-then-format lookup and throws
	 * the same error when nothing matches.
	 */
	protected void outputCubeResultSet( CubeResultSet cubeSet,
			IDashboardExtractionOption option ) throws BirtException
	{
		ICubeExtractionExtension extraction = null;
		String extension = option.getExtension( );
		String format = null;

		if ( extension != null )
		{
			extraction = ExtensionManager.getInstance( )
					.createCubeOutputerById( extension );
		}

		if ( extraction == null )
		{
			format = option.getOutputFormat( );
			if ( format != null )
			{
				extraction = ExtensionManager.getInstance( )
						.createCubeOutputerByFormat( format );
			}
		}

		if ( extraction == null )
		{
			throw new BirtException( Messages
					.getString( Messages.NO_PROPER_EXTRACTION ) );
		}
		CubeExtractionOption cubeOpt = new CubeExtractionOption(
				option.getOptions( ) );
		// Cube metadata is built from the query definition, not from the cube results.
		CubeMetaData meta = new CubeMetaData( cubeSet.getCubeQuery( ) );
		try
		{
			extraction.initialize( executionContext.getReportContext( ), cubeOpt );
			// No start row is passed on this path, so startRow has no effect on cube output;
			// maxRows still does.
			extraction.output( new CubeExtractionResultSet( cubeSet
					.getCubeCursor( ), cubeSet.getCubeQuery( ), meta,
					selectColumns, maxRows, null ) );
		}
		finally
		{
			extraction.release( );
		}
	}

	/**
	 * Either builds a query from the task fields or adopts the supplied one, then defines the
	 * module's data sources and this data set in the session and runs the query.
	 */
	protected IResultSet extractQuery( DataSetHandle dataset,
			ModuleHandle module ) throws BirtException
	{
		QueryDefinition newQuery = null;
		if ( query == null )
		{
			newQuery = constructQuery( dataset );
		}
		else
		{
			if ( !( query instanceof IQueryDefinition ) )
			{
				throw new com.obvivio.birt.report.engine.internal.EngineException( Messages
						.getString( Messages.UNEXPECTED_QUERY_DEFINITION ) );
			}

			// The supplied query is changed in place, so the caller's object gets the new data set
			// name and paging.
			newQuery = (QueryDefinition) query;
			if ( dataObjectName != null )
			{
				// Points the supplied query at the data set found by name.
				newQuery.setDataSetName( dataObjectName );
			}

			if ( extractByOptions )
			{
				// extraction results with extraction option
				startRow = newQuery.getStartingRow( );
				maxRows = newQuery.getMaxRows( );
				newQuery.setStartingRow( 0 );
				newQuery.setMaxRows( -1 );
			}
		}

		DataRequestSession session = getDataRequestSession( );
		// All of the module's data sources are defined before this data set.
		registerDataSources( module, session );
		IModelAdapter adapter = session.getModelAdaptor( );
		if ( adapter != null )
		{
			BaseDataSetDesign sDesign = adapter.adaptDataSet(dataset );
			session.defineDataSet( sDesign );
		}

		return fetchQueryData( newQuery, session );
	}

	/**
	 * The query is built against the linked model viewed as a cube, while the session gets the
	 * linked model adapted as a data set definition.
	 */
	protected IResultSet extractCube( LinkedDataModelHandle linkedDataModel,
			ModuleHandle module ) throws BirtException
	{
		ICubeQueryDefinition cubeQuery = null;
		if ( query == null )
		{
			cubeQuery = constructCubeQuery( LinkedDataModelCubeHandle.create( linkedDataModel ) );
		}
		else
		{
			if ( !( query instanceof ICubeQueryDefinition ) )
			{
				throw new com.obvivio.birt.report.engine.internal.EngineException( Messages
						.getString( Messages.UNEXPECTED_CUBE_QUERY_DEFINITION ) );
			}

			cubeQuery = (ICubeQueryDefinition) query;
		}

		DataRequestSession session = getDataRequestSession( );

		DataSetHandle dataSet = LinkedDataModelDataSetHandle.create( linkedDataModel );
		// The model adapter is used here without a null check, unlike in extractQuery.
		session.defineDataSet( session.getModelAdaptor( ).adaptDataSet(dataSet ) );

		return fetchCubeData( cubeQuery, session );
	}

	/**
	 * Defines the cube from the design in the session, then runs either the supplied cube query or
	 * one built from the task fields.
	 */
	protected IResultSet extractCube( CubeHandle cubeHandle )
			throws BirtException
	{
		ICubeQueryDefinition cubeQuery = null;
		if ( query == null )
		{
			cubeQuery = constructCubeQuery( cubeHandle );
		}
		else
		{
			if ( !( query instanceof ICubeQueryDefinition ) )
			{
				throw new com.obvivio.birt.report.engine.internal.EngineException( Messages
						.getString( Messages.UNEXPECTED_CUBE_QUERY_DEFINITION ) );
			}

			cubeQuery = (ICubeQueryDefinition) query;
		}

		DataRequestSession session = getDataRequestSession( );
		session.defineCube( cubeHandle );

		return fetchCubeData( cubeQuery, session );
	}

	/**
	 * Paging goes into the query only for plain extract(); under extractByOptions it is left to
	 * ExtractionResults at output.
	 */
	protected QueryDefinition constructQuery( DataSetHandle dataset )
			throws BirtException
	{
		IQueryBuilder qb = QueryBuilderFactory.getInstance( ).createQueryBuilder( dataset );

		qb.setSelectColumns( selectColumns );
		qb.setDistinctValue( distinctValue );
		qb.setFilters( filters );
		qb.setSorts( sorts );
		if ( !extractByOptions )
		{
			qb.setStartingRow( startRow );
			qb.setMaxRows( maxRows );
		}

		return qb.build( );
	}

	/**
	 * Applies columns, filters and sorts only; distinctValue, startRow and maxRows are not applied
	 * to cube queries.
	 */
	protected ICubeQueryDefinition constructCubeQuery( CubeHandle cubeHandle )
			throws BirtException
	{
		ICubeQueryBuilder qb = QueryBuilderFactory.getInstance( ).createCubeQueryBuilder( cubeHandle );

		qb.setSelectColumns( selectColumns );
		qb.setFilters( filters );
		qb.setSorts( sorts );

		return qb.build( );
	}

	/**
	 * Opens a fresh reader on the given archive for each call.
	 */
	protected IDocArchiveReader getArchiveReader( IArchiveFile archive )
			throws IOException
	{
		return new ArchiveReader( archive );
	}

	protected IResultSet fetchQueryData( QueryDefinition query,
			DataRequestSession session ) throws BirtException
	{
		// The query is registered with the session before it is prepared.
		session.registerQueries( new IQueryDefinition[]{query} );

		IBasePreparedQuery preparedQuery = session.prepare( query );
		IQueryResults result = (IQueryResults) session.execute( preparedQuery, null,
				executionContext.getScriptContext( ) );
		return new QueryResultSet( result );
	}

	protected IResultSet fetchCubeData( ICubeQueryDefinition query,
			DataRequestSession session ) throws BirtException
	{

		// Null outer results, as in the other executions; the query definition is kept with the
		// results for later metadata and cursor use.
		IBasePreparedQuery preparedQuery = session.prepare( query );
		ICubeQueryResults dteResult = (ICubeQueryResults) session.execute( preparedQuery, null,
				executionContext.getScriptContext( ) );
		return new CubeResultSet( query, dteResult );
	}

	protected ICubeElementFactory getCubeFactory( ) throws BirtException
	{
		try
		{
			// the cube element factory is loaded by name at run time
			Class factoryClass = Class
					.forName( "org.eclipse.birt.data.engine.olap.impl.query.CubeElementFactory" );
			return (ICubeElementFactory) factoryClass.newInstance( );
		}
		catch ( Exception ex )
		{
			// Any failure, from a missing class to a failed instantiation, becomes an
			// EngineException that keeps the original cause.
			throw new com.obvivio.birt.report.engine.internal.EngineException( Messages.getString(
					Messages.CAN_NOT_INITALIZE,
					"org.eclipse.birt.data.engine.olap.impl.query.CubeElementFactory" ),
					ex );
		}
	}

	/**
	 * Pairs the executed cube query with its results, since outputCubeResultSet needs both the
	 * cursor and the query definition.
	 */
	protected static class CubeResultSet implements ICubeResultSet
	{

		ICubeQueryDefinition dteQuery;
		ICubeQueryResults dteResult;

		public CubeResultSet( ICubeQueryDefinition dteQuery,
				ICubeQueryResults dteResult )
		{
			super( );
			this.dteQuery = dteQuery;
			this.dteResult = dteResult;
		}

		public int getResultSetType( )
		{
			// Type 0 marks a cube result; QueryResultSet returns 1.
			return 0;
		}

		public ICubeCursor getCubeCursor( ) throws BirtException
		{
			return dteResult.getCubeCursor( );
		}

		public ICubeMetaData getCubeMetaData( )
		{
			// Always null; callers needing cube metadata build a CubeMetaData from getCubeQuery().
			return null;
		}

		public ICubeQueryDefinition getCubeQuery( )
		{
			return dteQuery;
		}

		/**
		 * Close failures are printed, not thrown.
		 */
		public void close( )
		{
			try
			{
				dteResult.close( );
			}
			catch ( BirtException e )
			{
				e.printStackTrace( );
			}
		}

	}

	/**
	 * Wraps executed data set results; getDteResult gives the output step direct access to them.
	 */
	protected static class QueryResultSet implements IQueryResultSet
	{
		IQueryResults dteResult;

		public QueryResultSet( IQueryResults dteResult )
		{
			super( );
			this.dteResult = dteResult;
		}

		public int getResultSetType( )
		{
			return 1;
		}

		public IResultIterator getIterator( ) throws BirtException
		{
			return dteResult.getResultIterator( );
		}

		public org.eclipse.birt.data.engine.api.IResultMetaData getMetaData( )
				throws BirtException
		{
			// Asks the results for their iterator on each call and reads the metadata from it.
			return dteResult.getResultIterator( ).getResultMetaData( );
		}

		public IQueryDefinition getQuery( )
		{
			// Returns the report query definition held by the prepared query that produced these
			// results.
			return dteResult.getPreparedQuery( ).getReportQueryDefn( );
		}

		public void close()
		{
			try
			{
				dteResult.close( );
			}
			catch ( BirtException e )
			{
				e.printStackTrace( );
			}
		}

		public IQueryResults getDteResult( )
		{
			return dteResult;
		}
	}
}
