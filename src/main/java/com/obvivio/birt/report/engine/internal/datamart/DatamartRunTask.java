/*
 * Runs a datamart design's data sets and cubes through one data-engine session whose results are
 * written into a datamart storage archive, either building a new storage or updating an existing
 * one. Callers set the runnable, a storage (by name or by instance) and, if they wish, the data
 * objects, selected columns and update flag, then call run. Run checks the arguments, opens or
 * creates the storage, saves parameters and the design, loads scripts, and executes either the
 * chosen objects or every one. The session is created lazily, shared by all executions of a run,
 * and shut down before the archive writer finishes. In update mode the stored naming relation is
 * merged back in afterwards.
 */
package com.obvivio.birt.report.engine.internal.datamart;

import com.obvivio.birt.report.engine.api.IDatamartRunTask;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateDataEngineFactory;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.datamart.storage.DatamartStorage;
import com.obvivio.birt.report.model.api.CategoryColumnHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBasePreparedQuery;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeElementFactory;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.engine.adapter.ModelDteApiAdapter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.QueryUtil;
import org.eclipse.birt.report.engine.script.internal.ReportScriptExecutor;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.IncludeScriptHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

/**
 * DatamartRunTask is here to update the data values stored in the datamart.
 */

public class DatamartRunTask extends EngineTask implements IDatamartRunTask {

	/**
	 * Name of the storage that run opens or creates; null when a storage instance was given
	 * directly.
	 */
	protected String storageName;
	/**
	 * True only when the task opens the storage itself by name, so run closes it at the end; a
	 * storage passed in as an instance stays open for its owner.
	 */
	protected boolean closeStorageOnExist;

	protected DatamartStorage storage;
	protected DatamartRunnable runnable;
	/**
	 * When true, run opens an existing storage, keeps the design already saved there and lets the
	 * data engine read the stored results; when false it creates a new storage.
	 */
	protected boolean updateMode = false;

	/**
	 * Parallel arrays: entry i names a data object and the same entry of the types array holds
	 * "DATASET" or "CUBE"; null means run executes every data set and cube in the design.
	 */
	protected String[] dataObjectNames = null;
	protected String[] dataOjbectTypes = null;

	/**
	 * Archive stream holding the data engine's two name maps, read before an update runs and
	 * rewritten after it.
	 */
	private static final String NAMING_RELATION = "/DataEngine/NamingRelation"; //$NON-NLS-1$

	/**
	 * Columns to bind, keyed by the data set's plain name; a data set missing here gets all its
	 * columns, one mapped to null gets none.
	 */
	protected HashMap<String, String[]> selectedColumns = new HashMap<String, String[]>( );
	/**
	 * Session shared by all executions of one run, created on first use by getDataRequestSession
	 * and shut down at the end of run, or by close.
	 */
	protected DataRequestSession dteSession;

	/**
	 * Constructor for datamart runtask.
	 * 
	 * @param engine
	 * 
	 */
	public DatamartRunTask( ActuateReportEngine engine )
	{
		super( engine, 102 );
	}

	/**
	 * Choosing a storage by name drops any instance set before and marks the storage to be closed
	 * when run ends.
	 */
	public void setDatamartStorage( String storageName )
	{
		this.storageName = storageName;
		closeStorageOnExist = true;
		storage = null;
	}

	public void setUpdatable( boolean update )
	{
		this.updateMode = update;
	}

	/**
	 * Replaces any earlier selection with this one object.
	 */
	public void setDataObject( String dataObjectName, String type )
	{
		dataObjectNames = new String[1];
		dataObjectNames[0] = dataObjectName;

		dataOjbectTypes = new String[1];
		dataOjbectTypes[0] = type;
	}

	/**
	 * Both arrays must be non-null and of equal length; they are kept by reference, not copied, so
	 * later changes by the caller show up in run.
	 */
	public void setDataObject( String[] dataObjectNameArray,
			String[] typeArray )
	{
		if ( dataObjectNameArray != null && typeArray != null
				&& dataObjectNameArray.length == typeArray.length )
		{
			dataObjectNames = dataObjectNameArray;
			dataOjbectTypes = typeArray;
		}
		else
		{
			throw new IllegalArgumentException( "Invalid argument" ); //$NON-NLS-1$
		}
	}

	/**
	 * Uses a storage owned by the caller; run will not close it.
	 */
	public void setDatamartStorage( IDatamartStorage document )
	{
		this.storageName = null;
		this.closeStorageOnExist = false;
		this.storage = (DatamartStorage) document;
	}

	public DatamartStorage getDatamartStorage( )
	{
		return storage;
	}

	/**
	 * Also hands the runnable to the execution context.
	 */
	public void setDatamartRunnable( IDatamartRunnable runnable )
	{
		this.runnable = (DatamartRunnable) runnable;
		this.executionContext.setRunnable( this.runnable );
	}

	public DatamartRunnable getDatamartRunnable( )
	{
		return this.runnable;
	}

	/**
	 * An update is refused when the design turns incremental update off; a null design passes this
	 * check.
	 */
	protected void checkArgument( ) throws IllegalArgumentException
	{
		if ( runnable == null )
			throw new IllegalArgumentException( "datamart design is not set" ); //$NON-NLS-1$

		if ( updateMode )
		{
			DataMartHandle handle = runnable
					.getDatamartDesign( );
			if ( handle != null && !handle.isEnableIncremetalUpdate( ) )
			{
				throw new IllegalArgumentException(
						"Enable update flag in datamart design is false" ); //$NON-NLS-1$
			}
		}
	}

	public void run( ) throws BirtException
	{
		// check argument
		checkArgument( );

		// Steps run in this order: storage opened, parameters validated and saved, scripts loaded,
		// design saved, then queries; cleanup stores variables, shuts the session, merges names
		// and finishes the writer before an owned storage is closed.
		if ( storage == null )
		{
			// Neither a storage instance nor a name was given.
			if ( storageName == null )
			{
				throw new IllegalArgumentException( );
			}

			if ( updateMode )
			{
				storage = (DatamartStorage) ( (ActuateReportEngine) engine ).openDatamartStorage( storageName );
			}
			else
			{
				storage = (DatamartStorage) ( (ActuateReportEngine) engine ).createDatamartStorage( storageName );
			}

			// The engine could not open or create the named storage.
			if ( storage == null )
			{
				throw new IllegalArgumentException( );
			}
		}

		// storage and runnable are ready
		assert ( storage != null );

		try
		{
			// Switched back in the outer finally, whether or not a step fails.
			switchToOsgiClassLoader( );
			doValidateParameters( );

			// save parameters
			if ( inputValues != null && inputValues.size( ) > 0 )
			{
				storage.setParameters( inputValues );
			}
			loadJavaScript( );
			// save design
			if ( !updateMode )
			{
				storage.saveDesign( runnable );
			}

			IDocArchiveWriter writer = new ArchiveWriter( storage.getArchive( ) );
			// The old names are captured before the session writes anything, so keepStoredNames
			// can merge them back after the queries have run.
			Map[] storedNames = updateMode ? readNamingRelation( ) : null;
			try
			{
				ActuateDataEngineFactory.setupDataContext( executionContext );
				// No selection means every data set and cube in the design.
				if ( dataObjectNames == null )
				{
					executeAllDataOjbect( writer );
				}
				else
				{
					for ( int i = 0; i < dataObjectNames.length; i++ )
					{
						executeSingleDataOjbect( writer,
								dataObjectNames[i],
								dataOjbectTypes[i] );
					}
				}
			}
			finally
			{
				// Variables set by scripts are saved to the storage even when execution failed.
				Map variables = executionContext.getGlobalBeans( );
				if ( variables != null && variables.size( ) > 0 )
				{
					this.storage.setVariables( (HashMap) executionContext.getGlobalBeans( ) );
				}
				// The data session writes its last streams when it shuts down, so it ends while the
				// storage is still open.
				if ( dteSession != null )
				{
					dteSession.shutdown( );
					dteSession = null;
				}
				if ( storedNames != null )
				{
					keepStoredNames( writer, storedNames );
				}
				// Finishing comes after the session shutdown and the name merge, so their streams
				// are part of the finished archive.
				writer.finish( );
			}
		}
		catch ( BirtException eex )
		{
			// Engine errors pass through unchanged; anything else is logged and wrapped in an
			// engine error.
			throw eex;
		}
		catch ( Throwable t )
		{
			log.log( Level.SEVERE,
					"An error happened while running the report.", t ); //$NON-NLS-1$
			throw new EngineException( "Error.ReportRunError", t ); //$NON-NLS-1$
		}
		finally
		{
			// Only a storage opened here by name is closed.
			if ( closeStorageOnExist && storage != null )
				storage.close( );

			switchClassLoaderBack( );
		}
	}

	/**
	 * The data engine's names of the stored results (its naming relation): the bookmarks, then the
	 * query names.
	 */
	private Map[] readNamingRelation( ) throws IOException
	{
		// Uses a new reader over the same archive; when the stream does not exist yet, two empty
		// maps are returned so the merge needs no null checks.
		ArchiveReader reader = new ArchiveReader( storage.getArchive( ) );
		if ( !reader.exists( NAMING_RELATION ) )
		{
			return new Map[]{new HashMap( ), new HashMap( )};
		}
		DataInputStream in = new DataInputStream( reader.getInputStream( NAMING_RELATION ) );
		try
		{
			// Read in the order they were written: bookmarks first, then query names.
			return new Map[]{IOUtil.readMap( in ), IOUtil.readMap( in )};
		}
		finally
		{
			in.close( );
		}
	}

	/**
	 * BIRT 4.6 names only the results of its own session, so an update puts back the stored names of
	 * the data objects it did not run again.
	 */
	private void keepStoredNames( IDocArchiveWriter writer, Map[] storedNames ) throws IOException
	{
		// Re-reads the relation the session just wrote and lays its names over the stored ones, so
		// on a duplicate key this run's entry wins; stored {a=1, b=2} plus new {b=3} gives {a=1,
		// b=3}.
		Map[] names = readNamingRelation( );
		storedNames[0].putAll( names[0] );
		storedNames[1].putAll( names[1] );
		// Overwrites the stream with both merged maps in the same order readNamingRelation reads
		// them.
		DataOutputStream out = new DataOutputStream( writer.createOutputStream( NAMING_RELATION ) );
		IOUtil.writeMap( out, storedNames[0] );
		IOUtil.writeMap( out, storedNames[1] );
		out.close( );
	}

	/**
	 * Read by constructQuery at query build time, so it must be called before run.
	 */
	public void selectColumns( String dataObjectName, String[] columnNames )
	{
		this.selectedColumns.put( dataObjectName, columnNames );
	}

	/**
	 * Returns null before the first execution and after the session is shut down.
	 */
	public DataRequestSession getDataSession( ) throws EngineException
	{
		return dteSession;
	}

	protected void executeSingleDataOjbect( IDocArchiveWriter writer,
			String dataObjectName, String dataOjbectType ) throws BirtException
	{
		// A cancelled run skips the remaining data objects.
		if ( cancelFlag )
			return;

		DataMartHandle design = this.runnable.getDatamartDesign( );

		ScriptContext scriptContext = executionContext.getScriptContext( );
		DataRequestSession dteSession = getDataRequestSession( writer );
		ModelDteApiAdapter adapter = new ModelDteApiAdapter( executionContext );

		// A type other than these two matches neither branch and runs nothing; each data set whose
		// qualified name matches is defined, registered and executed on its own.
		if ( "DATASET".equals( dataOjbectType ) ) //$NON-NLS-1$
		{

			SlotHandle datasets = design.getDataSets( );
			int count = datasets.getCount( );

			for ( int i = 0; i < count; i++ )
			{
				DataSetHandle dataset = (DataSetHandle) datasets.get( i );
				if ( dataset.getQualifiedName( ).equals( dataObjectName ) )
				{				
					adapter.defineDataSet(dataset, dteSession);
					IQueryDefinition query = constructQuery(dataset);
					dteSession.registerQueries(new IQueryDefinition[]{query});
					executeDataSet(dteSession, scriptContext, query);
				}
			}
		}
		else if ( "CUBE".equals( dataOjbectType ) ) //$NON-NLS-1$
		{
			SlotHandle cubes = design.getCubes( );
			// Each cube whose qualified name matches is defined and executed at once.
			for ( int i = 0; i < cubes.getCount( ); i++ )
			{
				CubeHandle cube = (CubeHandle) cubes.get( i );
				if ( cube.getQualifiedName( ).equals( dataObjectName ) )
				{
					dteSession.defineCube( cube );
					executeCube( dteSession, scriptContext, cube );
				}
			}
		}
	}

	protected void executeAllDataOjbect( IDocArchiveWriter writer )
			throws BirtException
	{
		// Checks linked models first, then defines every visible data set and every cube before
		// any query is registered or executed.
		DataMartHandle design = this.runnable.getDatamartDesign( );
		
		validateLinkedDataModels(design);
		
		ScriptContext scriptContext = executionContext.getScriptContext( );
		DataRequestSession dteSession = getDataRequestSession( writer );
		ModelDteApiAdapter adapter = new ModelDteApiAdapter( executionContext );

		SlotHandle datasets = design.getDataSets( );
		int count = datasets.getCount( );
		// Indexed like the data set slot, so a hidden data set leaves a null entry here.
		IQueryDefinition[] queries = new IQueryDefinition[count];
		for ( int i = 0; i < count; i++ )
		{
			DataSetHandle dataset = (DataSetHandle) datasets.get( i );
			if(dataset.isVisible())
			{
				adapter.defineDataSet( dataset, dteSession );			
				queries[i] = constructQuery( dataset );
			}
		}

		SlotHandle cubes = design.getCubes( );	
		for ( int i = 0; i < cubes.getCount( ); i++ )
		{
			CubeHandle cube = (CubeHandle) cubes.get( i );
			dteSession.defineCube( cube );
		}
		
		//register queries
		dteSession.registerQueries(queries);
		//execute queries
		for ( int i = 0; i < count; i++ )
		{
			// Null entries from hidden data sets are skipped; a cancel stops later executions but
			// not the one already running.
			if(queries[i] != null && !this.cancelFlag)
			{			
				executeDataSet(dteSession, scriptContext, queries[i]);
			}
		}
		
		// Cubes run only after all data set queries.
		for ( int i = 0; i < cubes.getCount( ); i++ )
		{
			if(!this.cancelFlag)
			{	
				CubeHandle cube = (CubeHandle) cubes.get( i );
				executeCube( dteSession, scriptContext, cube );
			}
		}
	}
	
	private void validateLinkedDataModels(DataMartHandle design) throws BirtException
	{
        // Collects every invalid category column across all linked models as linkName/columnName
        // and fails once with the whole set; model m with bad columns c1 and c2 gives m/c1 and
        // m/c2.
        PropertyHandle prop = design.getLinkedDataModels( );
        Set<String> errorObjs = new HashSet<String>();
        for ( int i = 0; i < prop.getContentCount( ); i++ )
        {
        	LinkedDataModelHandle handle = (LinkedDataModelHandle) prop.get( i );    		
        	List<CategoryColumnHandle> invalidHandles = LinkedDataModelUtil.checkInvalidCategoryColumns(handle);
        	for(CategoryColumnHandle ccHandle : invalidHandles){
        		errorObjs.add(handle.getName() + "/" + ccHandle.getName());
        	}
        }
        
        if(!errorObjs.isEmpty()){
        	throw new BirtException(Messages.getString(Messages.RESULTSET_COLUMN_NOT_FOUND, errorObjs));
        }
	}

	protected DataRequestSession getDataRequestSession(
			IDocArchiveWriter writer ) throws BirtException
	{
		// Once a session exists it is returned as is, so the writer passed on later calls is not
		// used.
		if ( dteSession != null )
			return dteSession;

		DataMartHandle design = this.runnable.getDatamartDesign( );
		ScriptContext scriptContext = executionContext.getScriptContext( );
		Map appContext = executionContext.getAppContext( );
		ClassLoader appClassLoader = executionContext.getApplicationClassLoader( );
		// Generation mode over the datamart design, with the execution context's scripts and
		// application class loader.
		DataSessionContext dteSessionContext = new DataSessionContext(
				DataSessionContext.MODE_GENERATION,
				design,
				scriptContext,
				appClassLoader );
		dteSessionContext.setDocumentWriter( writer );
		// an update also reads the storage it writes, so the data engine keeps the stored results
		if ( updateMode )
		{
			try
			{
				dteSessionContext.setDocumentReader( new ArchiveReader( storage.getArchive( ) ) );
			}
			catch ( IOException ex )
			{
				throw new EngineException( ex.getLocalizedMessage( ), ex );
			}
		}
		dteSessionContext.setAppContext( appContext );

		DataEngineContext dteEngineContext = dteSessionContext.getDataEngineContext( );
		dteEngineContext.setLocale( this.executionContext.getLocale( ) );
		dteEngineContext.setTimeZone( this.executionContext.getTimeZone( ) );
		dteEngineContext.setTmpdir( this.engine.getConfig( ).getTempDir( ) );
		// the data engine option depends on whether the datamart is updated
		dteEngineContext
				.setDataEngineOption( this.updateMode ? 6 : 5 );

		// Kept in the field so later executions, close and cancel all reach the same session.
		dteSession = DataRequestSession.newSession( dteSessionContext );
		return dteSession;
	}

	public void close( )
	{
		// Also shuts down any session still held.
		super.close( );
		if ( dteSession != null )
		{
			dteSession.shutdown( );
			dteSession = null;
		}
	}

	public void cancel( )
	{
		// Sets the flag checked between data objects and forwards the cancel to a live session.
		this.cancelFlag = true;

		if ( dteSession != null )
		{
			dteSession.cancel( );
		}

	}

	protected ICubeElementFactory getCubeFactory( )
	{
		try
		{
			// Loaded by class name; any load or instantiation failure is printed and null is
			// returned.
			Class factoryClass = Class.forName( "org.eclipse.birt.data.engine.olap.impl.query.CubeElementFactory" ); //$NON-NLS-1$
			return (ICubeElementFactory) factoryClass.newInstance( );
		}
		catch ( ClassNotFoundException e1 )
		{
			e1.printStackTrace( );
		}
		catch ( InstantiationException e )
		{
			e.printStackTrace( );
		}
		catch ( IllegalAccessException e )
		{
			e.printStackTrace( );
		}
		return null;
	}

	protected void executeCube( DataRequestSession dteSession,
			ScriptContext scriptContext, CubeHandle cube ) throws BirtException
	{
		ICubeElementFactory cubeFactory = this.getCubeFactory( );
		// Queries the whole cube by its name, then opens and closes the cursor; the results are
		// closed even if the cursor step throws.
		ICubeQueryDefinition cubeQuery = cubeFactory.createCubeQuery( cube.getName( ) );
		IBasePreparedQuery preparedQuery = dteSession.prepare( cubeQuery );
		ICubeQueryResults results = (ICubeQueryResults) dteSession.execute( preparedQuery,
				null,
				scriptContext );
		try
		{
			ICubeCursor cursor = results.getCubeCursor( );
			cursor.close( );
		}
		finally
		{
			results.close( );
		}
	}

	protected void executeDataSet( DataRequestSession dteSession,
			ScriptContext scriptContext, IQueryDefinition query )
			throws BirtException
	{
		IBasePreparedQuery preparedQuery = dteSession.prepare( query );
		IQueryResults result = (IQueryResults) dteSession.execute( preparedQuery,
				null,
				scriptContext );

		try
		{
			IResultIterator iter = result.getResultIterator( );
			try
			{
				// Steps through every row without reading values, so the query runs to its end;
				// the iterator and the results are then closed in that order.
				while ( iter.next( ) )
				{
					
				}
			}
			finally
			{
				iter.close( );
			}
		}
		finally
		{
			result.close( );
		}
	}

	private QueryDefinition constructQuery( DataSetHandle dataset )
			throws DataException
	{
		QueryDefinition query = new QueryDefinition( );
		// The query is named with the data set's element ID and points at the data set by
		// qualified name.
		query.setName( String.valueOf( dataset.getID( ) ) );
		query.setDataSetName( dataset.getQualifiedName( ) );

		String datasetName = dataset.getName( );

		// The lookup uses the plain name, while the data set itself was matched by qualified name.
		if ( this.selectedColumns.containsKey( datasetName ) )
		{
			String[] columnNames = this.selectedColumns.get( datasetName );
			if ( columnNames != null )
			{
				for ( String column : columnNames )
					QueryUtil.addBinding( query, column );
			}
		}
		else
		{
			List columnNames = QueryUtil.getColumnNames( dataset );
			for ( Object element : columnNames )
			{
				String column = (String) element;
				QueryUtil.addBinding( query, column );
			}
		}
		return query;
	}
	/**
	 * Loads the javascript from IncludeScript elements in the datamart design
	 * into the execution context.
	 */
	protected void loadJavaScript( )
	{
		DataMartHandle dataMartDesign = runnable.getDatamartDesign( );
		Iterator iter = dataMartDesign.includeScriptsIterator( );
		while ( iter.hasNext( ) )
		{
			IncludeScriptHandle includeScript = (IncludeScriptHandle) iter
					.next( );
			
			// Each include script is loaded as JavaScript, whatever its file.
			String language = "javascript";
			String fileName = includeScript.getFileName( );
			executionContext.loadScript( language, fileName );
		}
		// The design's initialize handler runs after all include scripts are loaded.
		ReportScriptExecutor.handleInitialize( dataMartDesign, executionContext );
	}	
}
