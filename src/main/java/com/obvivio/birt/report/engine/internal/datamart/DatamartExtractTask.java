/*
 * Lists and extracts the data objects of a datamart: its cubes, visible data sets and linked data
 * models. The source is either a runnable design or a stored datamart. A caller sets one source
 * with setDatamartRunnable or setDatamartStorage, each of which clears the other, then calls
 * getDataObjects, extractDataObject or extract. getModuleHandle resolves the design to read: the
 * runnable's own design, or for a storage a generated design whose source, data sets, cubes and
 * models all point back into the storage by name. getDataRequestSession builds a data session for
 * the current source and replaces it when the source kind changes. On the storage path,
 * setupDataContext installs in the app context a repository that hands the storage to the data
 * engine, plus ACL-based security.
 */
package com.obvivio.birt.report.engine.internal.datamart;

import com.obvivio.birt.data.adapter.DataMartUtil;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.Security;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.report.engine.api.IDatamartExtractTask;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.birt.report.engine.api.IResultSet;
import com.obvivio.birt.report.engine.api.IResultSetItem;
import com.obvivio.birt.report.engine.internal.ActuateDataEngineFactory;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.DteDataContext;
import com.obvivio.birt.report.engine.internal.EngineException;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardTask;
import com.obvivio.birt.report.engine.internal.dashboard.ResultSetItem;
import com.obvivio.birt.report.engine.internal.datamart.storage.DatamartStorage;
import com.obvivio.birt.report.model.api.DataMartCubeHandle;
import com.obvivio.birt.report.model.api.DataMartDataSetHandle;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.DataMartLinkedDataModelHandle;
import com.obvivio.birt.report.model.api.DataMartResourceLocator;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.script.internal.ReportScriptExecutor;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.IncludeScriptHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

public class DatamartExtractTask extends DashboardTask implements
		IDatamartExtractTask
{
	/**
	 * Set only by setDatamartRunnable; at most one of datamart and storage is non-null after
	 * either setter runs.
	 */
	protected DatamartRunnable datamart;
	protected DatamartStorage storage;
	/**
	 * Passed to SecuredDataMartStorage each time the repository built in setupDataContext serves
	 * the storage by name.
	 */
	private boolean enableSecurity;
	
	/**
	 * Records which source kind the current dteSession was built from, so getDataRequestSession
	 * can tell when it no longer fits.
	 */
	private boolean usingRunnable;
	
	/**
	 * Name of the single data source in the generated design; every data set, cube and linked
	 * model added there refers to it.
	 */
	private static String DUMMY_DATAMART_DATASOURCE = "datamart_SourCe";

	public DatamartExtractTask( ActuateReportEngine engine )
	{
		super( engine, 103 );
	}

	public void setDatamartRunnable( IDatamartRunnable runnable )
	{
		if ( runnable == null )
			throw new NullPointerException( "runnable can not be a NULL object" );
		// Only the engine's own DatamartRunnable type is accepted; clearing storage makes this
		// runnable the source for later calls.
		if ( !( runnable instanceof DatamartRunnable ) )
			throw new IllegalArgumentException(
					"the storage must be an instance of DatamartStorage" );

		datamart = (DatamartRunnable) runnable;
		storage = null;
	}

	public void setDatamartStorage( IDatamartStorage storage )
	{
		// Any other implementation throws ClassCastException here; passing null leaves both
		// sources null, so later calls throw.
		this.storage = (DatamartStorage) storage;
		datamart = null;
	}
	
	public DatamartStorage getDatamartStorage()
	{
		return storage;
	}
	
	/**
	 * Items are collected in a fixed order: cubes, then visible data sets, then linked data
	 * models. An object is dropped when createMetaData returns null for it. With a data object
	 * name set, the result holds at most one item.
	 */
	public Collection<IResultSetItem> getDataObjects( ) throws BirtException
	{
		if ( storage == null && datamart == null )
			throw new NullPointerException(
					"setDatamartStorage or setDatamartRunnable must be invoke first" );
		
		// Get the datamart design, or a dummy report design which only
		// contains the definition of datamart when using a storage.

		ModuleHandle moduleDesign = getModuleHandle( );
		// create the Data Request session
		DataRequestSession dteSession = getDataRequestSession( );
		// Registration uses the design resolved above, so for a storage it is the generated data
		// source that gets registered.
		registerDataSources( moduleDesign, dteSession );
		
		// if the data object name has been set, then just make
		// sure the data object exist, if it does not exist, just return empty list
		if(dataObjectName != null)
		{
			return getRSListInDatamart( dteSession, dataObjectName, moduleDesign );
		}

		List<IResultSetItem> rsList = new ArrayList<IResultSetItem>( );
		
		// find all cubes.
		SlotHandle cubes = moduleDesign.getCubes( );
		for ( int i = 0; i < cubes.getCount( ); i++ )
		{
			CubeHandle cube = (CubeHandle) cubes.get( i );
			String name = cube.getName( );
			String displayName = cube.getDisplayName( );
			ResultSetItem item = new ResultSetItem( name, displayName, true );
			IResultMetaData meta = createMetaData( cube );
			if ( meta != null )
			{
				item.setResultMataData( meta );
				rsList.add( item );
			}
		}

		// find all visible datasets
		SlotHandle dataSets = moduleDesign.getDataSets( );
		for ( int i = 0; i < dataSets.getCount( ); i++ )
		{
			DataSetHandle dataSet = (DataSetHandle) dataSets.get( i );
			// Hidden data sets are skipped; cubes and linked models are not filtered by
			// visibility.
			if ( !dataSet.isVisible( ) )
				continue;
			String name = dataSet.getName( );
			String displayName = dataSet.getDisplayName( );
			ResultSetItem item = new ResultSetItem( name, displayName, false );
			IResultMetaData meta = createMetaData( dataSet );
			if ( meta != null )
			{
				item.setResultMataData( meta );
				rsList.add( item );
			}
		}
		
		// find all linked data models
		PropertyHandle propLinkedDataSets = LinkedDataModelHandle.getLinkedDataModels( moduleDesign );
		List<LinkedDataModelHandle> linkedDataModels = (List<LinkedDataModelHandle>) propLinkedDataSets
				.getListValue( );
		for ( LinkedDataModelHandle linkedDataModel : linkedDataModels )
		{
			String name = linkedDataModel.getName( );
			String displayName = linkedDataModel.getDisplayName( );
			ResultSetItem item = new ResultSetItem( name, displayName, false );
			IResultMetaData meta = createMetaData( linkedDataModel );
			if ( meta != null )
			{
				item.setResultMataData( meta );
				rsList.add( item );
			}
		}

		return rsList;
	}
	
	/**
	 * Builds a new design in its own design session whose locator returns the given datamart for
	 * every datamart lookup and null for every other resource. The design gets one data mart
	 * source, with the storage name as URL, plus one data-mart data set, cube or linked model per
	 * datamart object, each named after the object it points to. Any exception is rethrown as
	 * BirtException keeping the cause.
	 */
	ReportDesignHandle createDummyDesign( final DataMartHandle datamart )
			throws BirtException
	{
		try
		{
			// create a dummy design with a dummy data source
			SessionHandle sessionHandle = new DesignEngine(
					new DesignConfig( ) ).newSessionHandle( ULocale
					.getDefault( ) );

			// With this locator, any datamart reference in the new design resolves to the supplied
			// handle, whatever file name, version or access type is asked for.
			sessionHandle
					.setResourceLocator( new DataMartResourceLocator( ) {

						public DataMartHandle findDatamart(
								ModuleHandle moduleHandle,
								String datamartFileName, int version,
								String accessType ) throws BirtException
						{
							return datamart;
						}

						public DataMartHandle findDatamart(
								ModuleHandle moduleHandle,
								String datamartFileName, int version,
								String accessType, Map appContext )
								throws BirtException
						{
							return datamart;
						}

						public URL findResource( ModuleHandle moduleHandle,
								String fileName, int type )
						{
							return null;
						}

						public URL findResource( ModuleHandle moduleHandle,
								String fileName, int type, Map appContext )
						{
							return null;
						}
					} );

			ReportDesignHandle design = sessionHandle.createDesign( );

			ElementFactory factory = design.getElementFactory( );

			DataMartDataSourceHandle dmSource = DataMartDataSourceHandle.create( factory, DatamartExtractTask.DUMMY_DATAMART_DATASOURCE );
			// Reads the storage field, which is non-null on the only shown call path, the storage
			// branch of getModuleHandle.
			dmSource.setDataMartURL( storage.getName( ) );
			design.getDataSources( ).add( dmSource );

			// add the data sets to the dummy report design
			List datasets = datamart.getAllDataSets( );
			for ( Object obj : datasets )
			{
				DataSetHandle dataset = (DataSetHandle) obj;
				DataMartDataSetHandle dmSet = DataMartDataSetHandle.create( factory, dataset.getName( ) );
				dmSet
						.setDataSource( DatamartExtractTask.DUMMY_DATAMART_DATASOURCE );
				dmSet.setDataObject( dataset.getName( ) );
				design.getDataSets( ).add( dmSet );
			}

			// add cubes to the dummy report design

			List cubes = datamart.getAllCubes( );
			for ( Object obj : cubes )
			{
				CubeHandle cube = (CubeHandle) obj;
				DataMartCubeHandle dmCube = DataMartCubeHandle.create( factory, cube.getName( ) );
				dmCube
						.setDataSource( DatamartExtractTask.DUMMY_DATAMART_DATASOURCE );
				dmCube.setDataObject( cube.getName( ) );
				design.getCubes( ).add( dmCube );
			}
			
			List linkedDataModels = datamart.getAllLinkedDataModels( );
			for ( Object obj : linkedDataModels )
			{
				LinkedDataModelHandle linkedDataModel = (LinkedDataModelHandle) obj;
				DataMartLinkedDataModelHandle dmLinkedDataModel = DataMartLinkedDataModelHandle.create( factory, linkedDataModel.getName( ) );
				dmLinkedDataModel
						.setDataSource( DatamartExtractTask.DUMMY_DATAMART_DATASOURCE );
				dmLinkedDataModel.setDataObject( linkedDataModel.getName( ) );
				LinkedDataModelHandle.getLinkedDataModels( design ).add( dmLinkedDataModel );
			}

			return design;
		}
		catch ( Exception ex )
		{
			throw new BirtException( ex.getLocalizedMessage( ), ex );
		}
	}

	/**
	 * Cubes are searched first; the first cube with the requested name ends the search even if its
	 * metadata is null, giving an empty list instead of trying data sets. Otherwise the first
	 * visible data set with that name is taken. Linked data models are not searched. Example: a
	 * cube and a data set both named "sales" give only the cube item.
	 */
	private Collection<IResultSetItem> getRSListInDatamart(
			DataRequestSession dteSession, String dataObject,
			ModuleHandle module ) throws BirtException
	{
		Collection<IResultSetItem> rsList = new ArrayList<IResultSetItem>( );
		
		// find named cube
		SlotHandle cubes = module.getCubes( );
		boolean found = false;
		for ( int i = 0; i < cubes.getCount( ); i++ )
		{
			CubeHandle cube = (CubeHandle) cubes.get( i );
			String name = cube.getName( );
			if(!dataObject.equals( name ) )
				continue;
			
			String displayName = cube.getDisplayName( );
			ResultSetItem item = new ResultSetItem( name, displayName, true );
			IResultMetaData meta = createMetaData( cube );
			if ( meta != null )
			{
				item.setResultMataData( meta );
				rsList.add( item );
			}
			found = true;
			break;
		}
		if(found)
			return rsList;
		
		// no cube matched, find named visible dataset
		SlotHandle dataSets = module.getDataSets( );
		for ( int i = 0; i < dataSets.getCount( ); i++ )
		{
			DataSetHandle dataSet = (DataSetHandle) dataSets.get( i );
			String name = dataSet.getName( );
			if(!dataSet.isVisible( ) ||
				!dataObject.equals( name ))
				continue;
			
			String displayName = dataSet.getDisplayName( );
			ResultSetItem item = new ResultSetItem( name, displayName, false );
			IResultMetaData meta = createMetaData( dataSet );
			if ( meta != null )
			{
				item.setResultMataData( meta );
				rsList.add( item );
			}
			break;
		}
		return rsList;
	}
	
	/**
	 * With no name set, the first item of getDataObjects is extracted; cubes lead that list, so
	 * any cube with metadata wins over data sets. Returns null when there are no items.
	 */
	public IResultSet extractDataObject( ) throws BirtException
	{
		if(dataObjectName != null)
		{
			return extractByDataObjectName(getModuleHandle( ));
		}
		else
		{
			// Get the first dataset or cube, uses it to extract the resultset.
			Collection<IResultSetItem> dataObjects = getDataObjects( );
			if(!dataObjects.isEmpty( ))
			{
				IResultSetItem firstItem = dataObjects.iterator( ).next( );
				// getModuleHandle runs again here, so parameters are validated and scripts loaded
				// again for a runnable, or a fresh design is generated for a storage.
				return extractByDataObjectName( getModuleHandle( ), firstItem
						.getResultSetName( ), firstItem.isCube( ) ? "CUBE"
						: "DATASET" );
			}
			return null;
		}
	}

	/**
	 * The runnable is set on the execution context before parameters are validated and scripts
	 * run, and for a storage before usingParameterValues and design generation. With neither
	 * source set, a BirtException is thrown.
	 */
	private ModuleHandle getModuleHandle( ) throws BirtException
	{
		if (datamart != null)
		{
			executionContext.setRunnable( datamart );
			this.doValidateParameters( );
			loadJavaScript();
			
			return datamart.getDatamartDesign( );
		}
		else if (storage != null)
		{
			IDatamartRunnable runnable = storage.getDatamartRunnable( );
			DataMartHandle datamartDesign = runnable.getDatamartDesign( );
			executionContext.setRunnable( runnable );
			usingParameterValues( );
			return createDummyDesign( datamartDesign );
		}
		
		throw new BirtException("setDatamartRunnable or setDatamartStorage must be called first!");
	}
	
	/**
	 * Every included script is loaded as JavaScript before the design's initialize handler runs,
	 * so initialize code can use what those scripts define. Needs datamart to be non-null, which
	 * holds only on the runnable branch.
	 */
	protected void loadJavaScript(  )
	{
		DataMartHandle dataMartDesign = datamart.getDatamartDesign();
		// Load all scripts
		Iterator iter = dataMartDesign.includeScriptsIterator( );
		while ( iter.hasNext( ) )
		{
			IncludeScriptHandle includeScript = (IncludeScriptHandle) iter
					.next( );
			String language = "javascript";
			String fileName = includeScript.getFileName( );
			executionContext.loadScript( language, fileName );
		}
		ReportScriptExecutor.handleInitialize( dataMartDesign,
				this.executionContext );
	}
	
	/**
	 * Creates a session on first use: direct presentation over the design for a runnable, or over
	 * the storage archive for a storage. With neither set, dteSession stays null. Only the kind of
	 * source is compared, so swapping one runnable for another keeps the existing session.
	 */
	@Override
	protected DataRequestSession getDataRequestSession() throws BirtException
	{
		// If no dteSession available, just create one
		if(this.dteSession == null)
		{
			if(datamart != null)
			{
				this.dteSession = getSessionWithDesign();
				usingRunnable = true;
			}
			else if ( storage != null )
			{
				this.dteSession = getSessionWithDocument();
				usingRunnable = false;
			}
		}
		
		// if the source has been switched between datamart and storage, then
		// replace the data request session
		if( (usingRunnable && datamart == null )||
			(!usingRunnable && storage == null) )
		{
			// After closing, the method calls itself to obtain a session for whichever source is
			// now set.
			closeDataRequestSession( );
			this.dteSession = getDataRequestSession();
		}
		
		return dteSession;
	}
	
	/**
	 * Opens an update-mode session on the stored runnable's module that reads from the storage's
	 * archive; an IOException opening the archive becomes an EngineException. setupDataContext
	 * runs first so the repository is in the app context handed to the session.
	 */
	private DataRequestSession getSessionWithDocument( )
			throws BirtException, AdapterException, EngineException
	{
		IDatamartRunnable runnable = storage.getDatamartRunnable( );
		DataMartHandle datamartDesign = runnable.getDatamartDesign( );
		ModuleHandle moduleDesign = datamartDesign
				.getModuleHandle( );
		DataSessionContext dteSessionContext = new DataSessionContext(
				DataSessionContext.MODE_UPDATE, moduleDesign,
				executionContext.getScriptContext( ),
				executionContext.getApplicationClassLoader( ) );
		try
		{
			dteSessionContext.setDocumentReader( getArchiveReader( storage
					.getArchive( ) ) );
		}
		catch ( IOException ex )
		{
			throw new EngineException( ex );
		}
		setupDataContext( executionContext );
		dteSessionContext.setAppContext( this.executionContext.getAppContext( ) );
		DataEngineContext dteEngineContext = dteSessionContext
				.getDataEngineContext( );
		dteEngineContext.setLocale( this.executionContext.getLocale( ) );
		dteEngineContext.setTimeZone( this.executionContext.getTimeZone( ) );
		dteEngineContext.setTmpdir( engine.getConfig( ).getTempDir( ) );
		return DataRequestSession.newSession( dteSessionContext );
	}
	
	/**
	 * Opens a direct-presentation session on the runnable's own design with the execution
	 * context's script context, class loader, app context, locale, time zone and temp directory.
	 */
	protected DataRequestSession getSessionWithDesign( ) throws BirtException
	{
		DataMartHandle design = datamart.getDatamartDesign( );
		ScriptContext scriptContext = executionContext.getScriptContext( );
		Map<?, ?> appContext = executionContext.getAppContext( );
		ClassLoader appClassLoader = executionContext
				.getApplicationClassLoader( );

		DataSessionContext dteSessionContext = new DataSessionContext(
				DataSessionContext.MODE_DIRECT_PRESENTATION, design,
				scriptContext, appClassLoader );
		// Uses the factory's data context setup rather than this class's setupDataContext, which
		// reads the storage field.
		ActuateDataEngineFactory.setupDataContext( executionContext );
		dteSessionContext.setAppContext( appContext );
		DataEngineContext dteEngineContext = dteSessionContext
				.getDataEngineContext( );
		dteEngineContext.setLocale( this.executionContext.getLocale( ) );
		dteEngineContext.setTimeZone( this.executionContext.getTimeZone( ) );
		dteEngineContext.setTmpdir( engine.getConfig( ).getTempDir( ) );
		return DataRequestSession.newSession( dteSessionContext );
	}
	
	/**
	 * Reuses an IDataContext already in the app context under the interface's name, creating and
	 * storing one only when absent. It then attaches the storage-backed repository and, when ACLs
	 * are supplied, a Security built from them.
	 */
	void setupDataContext( ExecutionContext context ) throws BirtException
	{
		// setup the IDataContext
		Map<String, Object> appContext = context.getAppContext( );
		IDataContext dataContext = (IDataContext) appContext
				.get( "com.obvivio.birt.data.api.IDataContext" );
		if ( dataContext == null )
		{
			dataContext = new DteDataContext( );
			appContext.put( "com.obvivio.birt.data.api.IDataContext", dataContext );
		}

		// setup the IDataMartRepository used to access datamarts
		final ScriptContext scriptContext = context.getScriptContext( );
		// Every lookup ignores the requested name, URL, access type and version and answers from
		// the storage field as it is at call time. Only getDatamartStorage wraps the result in
		// SecuredDataMartStorage; createDatamartStorage returns the data storage itself.
		IDataMartRepository dteRepository = new IDataMartRepository(){
			public IDataMartStorage getDatamartStorage( String dataMartName )
				throws DataException
			{
			try
			{
				return new SecuredDataMartStorage( storage.getDteStorage( ),
						enableSecurity );
			}
			catch ( BirtException be )
			{
				throw DataException.wrap( be );
			}
			}
			
			public IDataMartStorage getDatamartStorage( String dataMartName,
					String url, String accessType, int version ) throws DataException
			{
				// accessType and version are not used
				return getDatamartStorage( dataMartName );
			}
			
			public IDataMartStorage createDatamartStorage( String uri,
					HashMap<String, Object> parameters ) throws DataException
			{
				try
				{
					return storage.getDteStorage( );
				}
				catch ( BirtException e )
				{
					throw DataException.wrap( e );
				}
			}

        	public IDataMartDesign getDatamartDesign(String dataMartName) throws DataException
        	{
				try
				{
					DataMartHandle dataMartHandle = storage.getDatamartRunnable( )
							.getDatamartDesign( );
					// The design is rebuilt from the stored runnable on each call, using the
					// script context captured when the repository was made.
					return DataMartUtil.createDataMartDesign( dataMartHandle, scriptContext );
				}
				catch ( BirtException e )
				{
					throw DataException.wrap( e );
				}
        	}

			public void releaseDataStorage( IDataMartStorage storage ) throws DataException
			{
				// nothing to release here
				
			}
			
		};
		
		dataContext.setDataMartRepository( dteRepository );

		// handle the ACL information
		String[] acls = null;
		// USER_ACL may be a string array or a comma-separated string, split without trimming
		// ("a,b" gives "a" and "b"); any other value leaves security unset.
		Object aclObject = context.getAppContext( ).get( "USER_ACL" );
		if(aclObject instanceof String[])
		{
			acls = (String[])aclObject;
		}
		else if(aclObject instanceof String)
		{
			acls = ((String)aclObject).split( "," );
		}
		if(acls != null)
		{
			ArrayList list = new ArrayList();
			for(String acl : acls)
			{
				list.add( acl );
			}
			Security security = new Security( list );
			dataContext.setSecurity( security );
		}
	}
	
	/**
	 * Prefers the runnable; otherwise asks the storage, which throws NullPointerException when
	 * neither source is set.
	 */
	IDatamartRunnable getDatamartRunnable() throws BirtException
	{ 
		if(this.datamart == null)
			return this.storage.getDatamartRunnable( );
		return datamart;
	}
	
	public void setEnableSecurity( boolean enableSecurity )
	{
		this.enableSecurity = enableSecurity;
	}
	
	/**
	 * Same result as extractDataObject: the named object, or the first listed one when no name is
	 * set.
	 */
	@Override
	public IResultSet extract( ) throws BirtException
	{
		return extractDataObject( );
	}
}
