/*
 * Runs the requested gadgets of a dashboard design and writes their output into a dashboard
 * document archive, one gadget at a time in the order given to setGadget. run opens the archive
 * writer, prepares the design, parameters and data engine, and saves the core streams. It then
 * sends each gadget either to doRun, which builds a per-gadget report document through a chain of
 * executors, or, for a data selector on a transient data-mart source, to doExecuteSelector. Errors
 * and cancel messages for each gadget are collected and written through a RunStatusWriter on the
 * same archive. cancelGadget may run on another thread: it shares the synchronized cancel set and
 * the task's monitor with run and doRun, which set, check and reset the current gadget name on the
 * execution context.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.api.ICubeQueryBuilder;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IGadgetHandler;
import com.obvivio.birt.report.engine.api.IResultSet;
import com.obvivio.birt.report.engine.api.QueryBuilderFactory;
import com.obvivio.birt.report.engine.context.AcAbstractContext;
import com.obvivio.birt.report.engine.context.ActuateRunContext;
import com.obvivio.birt.report.engine.executor.GadgetReportExecutor;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.model.api.DataMartCubeHandle;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.dashboard.DashboardHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;
import com.obvivio.birt.report.model.api.dashboard.IDataSelectorHandle;
import com.obvivio.birt.report.model.api.dashboard.IDataViewHandle;
import com.obvivio.birt.report.model.api.dashboard.IGadgetContentHandle;
import com.obvivio.birt.report.model.api.dashboard.IGadgetItemHandle;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBasePreparedQuery;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IProgressMonitor;
import org.eclipse.birt.report.engine.api.impl.QueryUtil;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentWriter;
import org.eclipse.birt.report.engine.api.impl.ScriptedDesignHandler;
import org.eclipse.birt.report.engine.data.dte.DocumentDataSource;
import org.eclipse.birt.report.engine.emitter.IContentEmitter;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.executor.IReportExecutor;
import org.eclipse.birt.report.engine.i18n.EngineResourceHandle;
import org.eclipse.birt.report.engine.internal.executor.dup.SuppressDuplciateReportExecutor;
import org.eclipse.birt.report.engine.internal.executor.emitter.ReportEmitterExecutor;
import org.eclipse.birt.report.engine.script.internal.ReportContextImpl;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

public class DashboardRunTask extends DashboardTask implements
		IDashboardRunTask
{

	/**
	 * Names of the gadgets to run, in order; when null, run prepares and finishes the document but
	 * executes no gadget, and cancelGadget does nothing.
	 */
	String[] gadgets;
	/**
	 * Names marked as cancelled; wrapped as a synchronized set because cancelGadget adds to it
	 * while run reads it.
	 */
	Set<String> cancelGagdets = Collections.synchronizedSet( new HashSet<String>( ) );
	/**
	 * Opened once by openDashBoardDocument and shared by the execution context and the status
	 * writer.
	 */
	private IDocArchiveWriter archive;
	/**
	 * Created per gadget in doRun only when the context is not cancelled, and cleared in run's
	 * cleanup.
	 */
	private DashBoardDocumentBuilder documentBuilder;
	protected IGadgetHandler gadgetHandler;

	protected boolean refreshData;

	public DashboardRunTask( ActuateReportEngine engine )
	{
		super( engine, 101 );
	}

	protected void setupExecutionContext( )
	{
		// The casts to AcAbstractContext and the run context type elsewhere in this class depend
		// on the context created here.
		executionContext = new ActuateRunContext( this );
		executionContext.setReportContext( new ReportContextImpl(
				executionContext ) );
	}

	public void setRefreshData( boolean refreshData )
	{
		// The flag goes to the execution context, so setupExecutionContext must already have run.
		executionContext.setRefreshData( refreshData );
	}

	public void setDashboardDocument( IDashboardDocument document )
	{
		// The assert is checked only when assertions are enabled; otherwise a different
		// implementation fails at the cast with a ClassCastException.
		assert document instanceof DashboardDocument;
		this.document = (DashboardDocument) document;
	}

	public DashboardDocument getDashboardDocument( )
	{
		return this.document;
	}

	public void setDashboardRunnable( IDashboardRunnable runnable )
	{
		assert runnable instanceof DashboardRunnable;
		this.runnable = (DashboardRunnable) runnable;
		// The same runnable is also handed to setReportRunnable, so the inherited report-task
		// steps work on this design.
		setReportRunnable( this.runnable );
	}

	public IDashboardRunnable getDashboardRunnable( )
	{
		return this.runnable;
	}

	public void setGadget( String[] gadgetNames )
	{
		// The array is kept by reference, so changing it later changes what run and cancel see.
		this.gadgets = gadgetNames;
	}

	/**
	 * Marks the given gadgets as cancelled and cancels the execution if one
	 * of them is currently running.
	 * 
	 * @param gadgets
	 *            names of the gadgets to cancel
	 */
	public void cancelGadget( String[] gadgets )
	{
		// A null or empty list cancels nothing.
		if ( ( gadgets == null ) || ( gadgets.length <= 0 ) )
		{
			return;
		}
		// With no gadgets set there is no run to cancel, so the names are not recorded.
		if ( this.gadgets == null )
		{
			return;
		}
		for ( int i = 0; i < gadgets.length; i++ )
		{
			if ( gadgets[i] != null )
			{
				// The name is recorded even if the gadget is not running yet, so run will skip it
				// when it reaches it.
				cancelGagdets.add( gadgets[i] );
				// Uses the same lock as doRun, so the current gadget name cannot change between
				// reading it and cancelling; for example with gadgets {"a","b"} while "a" runs,
				// cancelling {"b"} only records "b" and the context keeps running.
				synchronized ( this )
				{
					String current = ( (AcAbstractContext) executionContext )
							.getGadgetName( );
					if ( gadgets[i].equals( current ) )
					{
						executionContext.cancel( );
					}
				}
			}
		}
	}

	public void cancel( )
	{
		// Cancels every gadget of this run, including the one currently executing.
		this.cancelGadget( this.gadgets );
	}

	protected boolean isExecutableGadget( String name )
	{
		// True only for a gadget whose content is a data view with a report-let; unknown names
		// give false.
		IDashboardHandle dashboard = DashboardHandle.getDashboard( runnable.getReport( ) );
		IGadgetItemHandle gadget = dashboard.findGadgetItem( name );
		if ( gadget != null )
		{
			IGadgetContentHandle content = gadget.getContent( );
			if ( content instanceof IDataViewHandle )
			{
				IDataViewHandle dataView = (IDataViewHandle) content;
				if ( dataView.getReportLetHandle( ) != null )
				{
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isDataSelectorGadget( String name )
	{
		IDashboardHandle dashboard = DashboardHandle.getDashboard( runnable.getReport( ) );
		IGadgetItemHandle gadget = dashboard.findGadgetItem( name );
		if ( gadget != null )
		{
			IGadgetContentHandle content = gadget.getContent( );
			if ( content instanceof IDataSelectorHandle )
			{
				return true;
			}
		}
		return false;
	}

	protected IDataSelectorHandle getDataSelector( String name )
	{
		IDashboardHandle dashboard = DashboardHandle.getDashboard( runnable.getReport( ) );
		IGadgetItemHandle gadget = dashboard.findGadgetItem( name );
		if ( gadget != null )
		{
			IGadgetContentHandle content = gadget.getContent( );
			if ( content instanceof IDataSelectorHandle )
			{
				return (IDataSelectorHandle) content;
			}
		}
		return null;
	}

	protected boolean isTransientDataSelector( IDataSelectorHandle selector )
	{
		// A selector is transient when its data set's source, or else its cube's source, is a
		// data-mart source whose access type is exactly "transient".
		DataSetHandle dataset = selector.getDataSet( );
		if ( dataset != null )
		{
			DataSourceHandle ds = dataset.getDataSource( );
			if ( ds instanceof DataMartDataSourceHandle )
			{
				DataMartDataSourceHandle dmds = (DataMartDataSourceHandle) ds;
				if ( "transient".equals( dmds.getAccessType( ) ) )
				{
					return true;
				}
			}
		}
		CubeHandle cube = selector.getCube( );
		// The instanceof test already excludes null.
		if ( cube != null && cube instanceof DataMartCubeHandle )
		{
			DataSourceHandle ds = ( (DataMartCubeHandle) cube ).getDataSource( );
			if ( ds instanceof DataMartDataSourceHandle )
			{
				DataMartDataSourceHandle dmds = (DataMartDataSourceHandle) ds;
				if ( "transient".equals( dmds.getAccessType( ) ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	public void run( ) throws EngineException
	{
		RunStatusWriter statusWriter = null;
		try
		{
			// The class loader switched here is restored as the last step of the finally block.
			switchToOsgiClassLoader( );
			// open report writer
			openDashBoardDocument( );
			// prepare for the run, it will init the dte,
			// report context
			prepareRun( );

			// Core streams are written before any gadget and again after each executed data
			// selector.
			this.document.saveCoreStreams( );

			statusWriter = new RunStatusWriter( archive );

			if ( gadgets != null )
			{
				// run every gadgets
				for ( String gadget : gadgets )
				{
					if ( gadgetHandler != null )
					{
						// With a handler set, each gadget is first reported with 0, then with 2
						// when skipped or cancelled, 1 when finished, or 3 when it threw.
						gadgetHandler.onGadget( gadget, 0 );
					}
					if ( cancelGagdets.contains( gadget ) )
					{
						// gadget is cancelled
						if ( gadgetHandler != null )
						{
							gadgetHandler.onGadget( gadget, 2 );
						}
					}
					else
					{
						ArrayList<String> errList = new ArrayList<String>( );
						try
						{
							// A gadget that is neither a data view with a report-let nor a
							// transient data selector runs nothing but is still reported with 1,
							// or 2 if the context is cancelled.
							if ( isExecutableGadget( gadget ) )
							{
								doRun( gadget );
							}
							else if ( this.isDataSelectorGadget( gadget ) )
							{
								IDataSelectorHandle dataSelector = this
										.getDataSelector( gadget );
								if ( this.isTransientDataSelector( dataSelector ) )
								{
									doExecuteSelector( dataSelector );
								}
							}
							if ( gadgetHandler != null )
							{
								// The context is cancelled here when cancelGadget named this
								// gadget while doRun was executing it.
								gadgetHandler
										.onGadget(
												gadget,
												this.executionContext
														.isCanceled( )
														? 2
														: 1 );
							}
						}
						catch ( Exception runException )
						{
							// Catching here keeps one failing gadget from stopping the rest; its
							// message goes into the status list.
							log.log( Level.SEVERE, "faild to run gadget: "
									+ gadget, runException );
							if ( gadgetHandler != null )
							{
								gadgetHandler
										.onGadget(
												gadget,
												3 );
							}
							errList.add( runException.getLocalizedMessage( ) );
						}
						finally
						{
							if ( executionContext instanceof ActuateRunContext )
							{
								// Errors the context recorded for this gadget during execution are
								// appended after any thrown error.
								List<BirtException> list = ( (ActuateRunContext) executionContext )
										.getErrListByGadgetName( gadget );
								if ( list != null )
								{
									Iterator iterator = list.iterator( );
									while ( iterator.hasNext( ) )
									{
										BirtException birtEx = (BirtException) iterator
												.next( );
										errList.add( birtEx
												.getLocalizedMessage( ) );
									}
								}
								if ( this.cancelGagdets.contains( gadget ) )
								{
									// The cancel message is built once in the task's locale and
									// reused for later cancelled gadgets.
									if ( cancelReason == null )
									{
										cancelReason = new EngineResourceHandle(
												ULocale
														.forLocale( getLocale( ) ) )
												.getMessage(
														"Message.TaskCancel" ); //$NON-NLS-1$
									}
									errList.add( cancelReason );
								}
							}
							// A status entry is written only for gadgets that collected an error
							// or cancel message.
							if ( statusWriter != null && !errList.isEmpty( ) )
							{
								statusWriter.writeRunTaskStatus( gadget,
										errList );
							}
							synchronized ( this )
							{
								// Without the restart the context would stay cancelled and every
								// later gadget would see it as cancelled.
								if ( this.executionContext.isCanceled( ) )
								{
									// restart the task after a cancelled
									// gadget so that the remaining gadgets
									// can continue their execution
									executionContext.restart( );
								}
							}
						}
					}
				}
			}
		}
		catch ( Exception ex )
		{
			// Failures outside the per-gadget loop are logged rather than rethrown; only
			// OutOfMemoryError propagates.
			log.log( Level.SEVERE,
					"An error happened while running the report. Cause:", ex );
		}
		catch ( OutOfMemoryError err )
		{
			log
					.log( Level.SEVERE,
							"An OutOfMemory error happened while running the report." );
			throw err;
		}
		catch ( Throwable t )
		{
			log.log( Level.SEVERE,
					"Error happened while running the report.", t );
		}
		finally
		{
			try
			{
				// Closing the status writer first lets its data reach the archive before the
				// archive is flushed below.
				if ( statusWriter != null )
					statusWriter.close( );
			}
			catch ( Throwable t )
			{
				log
						.log(
								Level.SEVERE,
								"Error happened while closing the stream that used to write run task status",
								t );
			}
			if ( gadgetHandler != null )
			{
				gadgetHandler.finish( );
			}
			// Cleanup order: data engine, factory, persistent objects from the global beans, then
			// the archive flush.
			executionContext.closeDataEngine( );
			documentBuilder = null;
			closeFactory( );
			if ( document != null )
			{
				document.savePersistentObjects( executionContext
						.getGlobalBeans( ) );
			}
			// An EngineException thrown by this flush leaves the finally block, so the progress,
			// status and class-loader steps below it do not run.
			closeDashboardDocument( );// close report writer
			if ( this.progressMonitor != null )
			{
				progressMonitor.onProgress( IProgressMonitor.END_TASK, TASK_RUN );
			}
			changeStatusToStopped( );
			switchClassLoaderBack( );
		}
	}

	private void registerDataSource( ModuleHandle module,
			DataRequestSession session, String dataSource )
			throws BirtException
	{
		// Does nothing when the name is not found in the module or the session has no model
		// adapter.
		DataSourceHandle ds = module.findDataSource( dataSource );
		if ( ds != null )
		{
			IModelAdapter adapter = session.getModelAdaptor( );
			if ( adapter != null )
			{
				BaseDataSourceDesign sDesign = adapter.adaptDataSource( ds );
				session.defineDataSource( sDesign );
			}
		}
	}

	protected DataRequestSession getDataRequestSession( )
			throws BirtException
	{
		// Uses the data engine opened at the end of prepareRun.
		return executionContext.getDataEngine( ).getDTESession( );

	}

	protected IResultSet executeCube( CubeHandle cubeHandle,
			ModuleHandle module ) throws BirtException
	{
		// Builds a cube query with level display names enabled, defines the cube in the session,
		// and fetches through fetchCubeData.
		ICubeQueryBuilder qb = QueryBuilderFactory.getInstance( )
				.createCubeQueryBuilder( cubeHandle );
		qb.setEnableLevelDisplayName( true );
		ICubeQueryDefinition cubeQuery = qb.build( );
		DataRequestSession session = getDataRequestSession( );
		session.defineCube( cubeHandle );
		return fetchCubeData( cubeQuery,
				getDataRequestSession( ) );
	}

	protected IBaseQueryResults executeQuery( DataSetHandle dataset,
			ModuleHandle module ) throws BirtException
	{
		IQueryDefinition query;// query definition
		QueryDefinition queryDefinition = new QueryDefinition( );
		query = queryDefinition;
		// The query is named after the data set's ID; for example ID 42 gives the name "42".
		queryDefinition.setName( String.valueOf( dataset.getID( ) ) );
		queryDefinition.setDataSetName( dataset.getQualifiedName( ) );
		List<String> columnNames = QueryUtil.getColumnNames( dataset );
		// One binding is added per data set column, so every column is available in the results.
		for ( String column : columnNames )
		{
			QueryUtil.addBinding( queryDefinition, column );
		}

		DataRequestSession session = getDataRequestSession( );
		// The data source is defined before the data set that refers to it.
		registerDataSource( module, session, dataset.getDataSourceName( ) );
		IModelAdapter adapter = session.getModelAdaptor( );
		if ( adapter != null )
		{
			BaseDataSetDesign sDesign = adapter.adaptDataSet( dataset );
			session.defineDataSet( sDesign );
		}
		session.registerQueries( new IQueryDefinition[]{query} );

		IBasePreparedQuery preparedQuery = session.prepare( query );
		// Executes with no parent results and with the task's script context.
		return session.execute( preparedQuery, null,
				executionContext.getScriptContext( ) );
	}

	private void openDashBoardDocument( ) throws EngineException
	{
		try
		{
			// An already open writer is reused, so calling this again adds no second writer on the
			// archive.
			if ( archive == null )
			{
				archive = new ArchiveWriter( document.getArchive( ) );
			}
			( (ActuateRunContext) executionContext )
					.setAchiveWriter( archive );
		}
		catch ( IOException ex )
		{
			throw new EngineException(
					"Error.ReportArchiveOpenError", ex );
		}
	}

	protected void loadDataSource( ) throws EngineException
	{
		boolean refreshData = false;
		// Only the Boolean value TRUE counts; a string "true" leaves refreshData false.
		Object obj = getAppContext( ).get( "REFRESH_DATA" );
		if ( obj != null && obj.equals( Boolean.TRUE ) )
		{
			refreshData = true;
		}

		// With refresh off and an existing data source, the run reads its data from that document
		// data source.
		if ( dataSource != null && refreshData == false )
		{
			try
			{
				executionContext.setDataSource( new DocumentDataSource(
						dataSource ) );
			}
			catch ( IOException ioex )
			{
				throw new EngineException( ioex.getMessage( ), ioex );
			}
		}
	}

	protected void prepareRun( ) throws EngineException
	{
		// The steps run in a fixed order: progress start, factory, design and parameters saved,
		// data source, variables, parameter validation, design load and preparation, and the data
		// engine opened last.
		if ( progressMonitor != null )
		{
			progressMonitor.onProgress( IProgressMonitor.START_TASK, TASK_RUN );
		}

		startFactory( );

		document.saveDesign( runnable );

		document.saveParamters( inputValues );

		loadDataSource( );

		initReportVariable( );

		doValidateParameters( );

		loadDesign( );
		prepareDesign( );

		executionContext.openDataEngine( );// init the dte
	}

	/**
	 * A design handler whose report-design visit only calls handleOnPrepare.
	 */
	private class DummyScriptedDesignHandler extends ScriptedDesignHandler
	{

		public DummyScriptedDesignHandler( ReportDesignHandle handle,
				ExecutionContext executionContext )
		{
			super( handle, executionContext );
		}

		public void visitReportDesign( ReportDesignHandle handle )
		{
			handleOnPrepare( handle );
		}

	}

	protected ReportItemHandle getReportItem( String gadgetName,
			DashboardRunnable runnable )
	{
		// Returns the report-let of a data-view gadget, or null for unknown names and other
		// content types.
		IGadgetItemHandle gadgetItemHandle = DashboardHandle.getDashboard( runnable.getReport( ) ).findGadgetItem( gadgetName );
		if ( gadgetItemHandle != null )
		{
			IGadgetContentHandle contentHandle = gadgetItemHandle.getContent( );
			if ( contentHandle instanceof IDataViewHandle )
			{
				IDataViewHandle dataViewHandle = (IDataViewHandle) contentHandle;
				return dataViewHandle
						.getReportLetHandle( );
			}
		}
		return null;
	}

	protected void prepareDesign( )
	{
		updateOptions( );
	}

	protected void doRun( String gadgetName ) throws BirtException, IOException
	{
		// Setting the name under the task's lock lets cancelGadget see which gadget is running.
		synchronized ( this )
		{
			( (AcAbstractContext) executionContext ).setGadgetName( gadgetName );
		}
		// The data engine must implement IDashboardDataEngine for this cast to succeed.
		IDashboardDataEngine dashboardDENgine = (IDashboardDataEngine) executionContext
				.getDataEngine( );
		dashboardDENgine.startGadget( gadgetName );

		// Each gadget writes through its own writer, named by the gadget, on a new ArchiveWriter
		// over the document archive.
		GadgetArchiveWriter writer = new GadgetArchiveWriter( gadgetName,
				new ArchiveWriter( document.getArchive( ) ) );
		ReportDocumentWriter documentWriter = new ReportDocumentWriter( engine,
				writer );
		try
		{
			// Input parameters are saved into each gadget's document.
			documentWriter.saveParamters( inputValues );

			// setup the generator executor
			synchronized ( this ) // lock: set report build and the check
									// cancel status should be atomic op
			{
				// If the gadget was cancelled after its name was set, nothing is built, but the
				// finally block still closes the writer and ends the gadget.
				if ( !executionContext.isCanceled( ) )
				{
					this.documentBuilder = new DashBoardDocumentBuilder(
							executionContext, documentWriter );
				}
				else
				{
					// cancelled once its name was set: nothing is built
					return;
				}
			}
			IContentEmitter emitter = documentBuilder.getContentEmitter( );
			// setup the report executor
			IReportExecutor executor = new GadgetReportExecutor(
					(ActuateRunContext) executionContext );
			executor = createReportExtensionExecutor( executor );
			executor = new ReportEmitterExecutor( executor, emitter );
			executor = new SuppressDuplciateReportExecutor( executor );
			executionContext.setExecutor( executor );
			// The emitter is initialized after the executor chain is set on the context.
			initializeContentEmitter( emitter );

			// build report document
			documentBuilder.build( );
		}
		finally
		{
			// The gadget's document writer is closed before the data engine is told the gadget
			// ended, also when the gadget is cancelled or its build throws.
			documentWriter.close( );

			// endGadget runs even when the build throws, pairing every startGadget.
			dashboardDENgine.endGadget( gadgetName );

			synchronized ( this )
			{
				( (AcAbstractContext) executionContext ).resetGagetName( );
			}
		}
	}

	protected void doExecuteSelector( IDataSelectorHandle selector )
			throws Exception
	{
		// The data set runs before the cube; each result is closed without being read here, and
		// either part is skipped when absent.
		DataSetHandle ds = selector.getDataSet( );
		IBaseQueryResults dataSetResults = null;
		if ( ds != null )
		{
			dataSetResults = executeQuery( ds, this.runnable.getReport( ) );
		}
		if ( dataSetResults != null )
		{
			dataSetResults.close( );
		}
		CubeHandle cube = selector.getCube( );
		IResultSet cubeResults = null;
		if ( cube != null )
		{
			cubeResults = executeCube( cube, this.runnable.getReport( ) );
		}
		if ( cubeResults != null )
		{
			cubeResults.close( );
		}
		this.document.saveCoreStreams( );
	}

	private void closeDashboardDocument( ) throws EngineException
	{
		try
		{
			// Only flushes the archive; an IOException becomes an EngineException.
			document.getArchive( ).flush( );
		}
		catch ( IOException e )
		{
			throw new EngineException( "Error.ReportArchiveError",
					e );
		}
	}

	public void setGadgetHandler( IGadgetHandler callback )
	{
		this.gadgetHandler = callback;
	}

	/**
	 * Walks every gadget in the dashboard design and collects, once each, data selectors whose
	 * data set or cube uses a transient data-mart source.
	 */
	public List<IDataSelectorHandle> getTransientDataSelector( )
	{
		ArrayList<IDataSelectorHandle> list = new ArrayList<IDataSelectorHandle>( );
		IDashboardHandle db = this.runnable.getDashboardDesign( );
		// Reads gadgets from the runnable's dashboard design.
		List<IGadgetItemHandle> gadgetList = db.getAllGadgets( );
		for ( IGadgetItemHandle gadget : gadgetList )
		{
			IGadgetContentHandle content = gadget.getContent( );
			if ( content != null && content instanceof IDataSelectorHandle )
			{
				IDataSelectorHandle selector = (IDataSelectorHandle) content;
				DataSetHandle dataset = selector.getDataSet( );
				if ( dataset != null )
				{
					DataSourceHandle ds = dataset.getDataSource( );
					if ( ds != null && ds instanceof DataMartDataSourceHandle )
					{
						DataMartDataSourceHandle dmds = (DataMartDataSourceHandle) ds;
						if ( "transient".equals( dmds.getAccessType( ) ) )
						{
							list.add( selector );
							// Skipping the cube check keeps a selector whose data set and cube are
							// both transient from being added twice.
							continue;
						}
					}
				}
				CubeHandle cube = selector.getCube( );
				if ( cube != null && cube instanceof DataMartCubeHandle )
				{
					DataSourceHandle ds = ( (DataMartCubeHandle) cube )
							.getDataSource( );
					if ( ds != null && ds instanceof DataMartDataSourceHandle )
					{
						DataMartDataSourceHandle dmds = (DataMartDataSourceHandle) ds;
						if ( "transient".equals( dmds.getAccessType( ) ) )
						{
							list.add( selector );
						}
					}
				}
			}
		}
		return list;
	}
}
