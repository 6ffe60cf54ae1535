/*
 * Lists the resources that one report design uses. execute opens the design as a BIRT module,
 * reading the stream if one is set or else opening the named file, and hands the module to
 * ModuleProcessor, which appends a ResourceItem to a shared list for each resource it finds.
 * getResources then folds entries with the same name into one and returns them sorted. Callers set
 * the design and options, call execute, then read the results, and close drops all state.
 */
package com.obvivio.birt.report.engine.internal.listresource;

import com.obvivio.birt.report.engine.api.IListResourceTask;
import com.obvivio.birt.report.engine.api.ResourceItem;
import com.obvivio.birt.report.engine.internal.ActuateEngineTask;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.internal.EngineException;
import com.ibm.icu.util.ULocale;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.IDataEngine;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.SessionHandle;

/**
 * To parse used resources inner a report design object
 * 
 */

public class ListResourceTask extends ActuateEngineTask
		implements
			IListResourceTask
{
	String reportDesignFile;

	InputStream reportDesignStream;

	/**
	 * Filled by ModuleProcessor during execute and may hold several items with one name. It is
	 * null until execute runs and again after close, so getResources needs execute first.
	 */
	ArrayList<ResourceItem> usedResources;

	/**
	 * Caller options. The entry under "resourceLocator", if present, must be an IResourceLocator,
	 * because it is cast to one and given to the design session.
	 */
	Map<String, Object> options;
	
	ModuleHandle module;

	public ListResourceTask( ReportEngine engine )
	{
		super( engine, 104 );
	}

	@Override
	public void close( )
	{
		reportDesignFile = null;
		reportDesignStream = null;
		options = null;
		usedResources = null;
		module = null;
	}

	public void setReportDesign( String designFile )
	{
		this.reportDesignFile = designFile;
	}

	/**
	 * The name is still passed to openModule alongside the stream, and to ModuleProcessor as its
	 * base file.
	 */
	public void setReportDesign( String designFile, InputStream designStream )
	{
		this.reportDesignFile = designFile;
		this.reportDesignStream = designStream;
	}

	public String getReportDesign( )
	{
		return reportDesignFile;
	}

	public void setOptions( Map<String, Object> options )
	{
		this.options = options;
	}

	public void execute( ) throws BirtException
	{
		this.usedResources = new ArrayList<ResourceItem>( );

		// The engine turns the caller options into module options, which are wrapped in a
		// ModuleOption for openModule.
		Map<String, Object> moduleOptions = ( (ActuateReportEngine) getEngine( ) )
				.loadModuleOptions( options );

		// A new design engine and session are made on each call, in the default locale.
		DesignEngine engine = new DesignEngine( new DesignConfig( ) );

		SessionHandle designSession = engine.newSessionHandle( ULocale
				.getDefault( ) );
		try
		{
			try
			{
				if ( reportDesignStream == null )
				{
					reportDesignStream = new FileInputStream( reportDesignFile );
				}
				if ( options != null )
				{
					// The locator is set before openModule so that the session has it while the
					// module is opened.
					IResourceLocator rl = (IResourceLocator) options
							.get( "resourceLocator" );
					if ( rl != null )
					{
						designSession.setResourceLocator( rl );
					}
				}

				module = designSession.openModule( reportDesignFile,
						reportDesignStream, new ModuleOption( moduleOptions ) );
				// ModuleProcessor appends straight into usedResources, so results accumulate only
				// in that list.
				ModuleProcessor mp = new ModuleProcessor( reportDesignFile,
						module, usedResources, getAppContext( ) );
				mp.process( );
			}
			finally
			{
				// The closed stream is dropped, so calling execute again opens the design file anew.
				if ( reportDesignStream != null )
				{
					reportDesignStream.close( );
					reportDesignStream = null;
				}
			}
		}
		catch ( IOException ex )
		{
			throw new EngineException( ex );
		}

	}

	public List<ResourceItem> getResources( )
	{
		// Items with the same name are merged in list order, and each merge takes the item merged
		// so far as item1. For example, three "a.css" entries end as one.
		HashMap<String, ResourceItem> map = new HashMap<String, ResourceItem>( );
		for ( ResourceItem item : this.usedResources )
		{
			String name = item.getResourceName( );
			ResourceItem existItem = map.get( name );
			if ( existItem != null )
			{
				// Duplicated resource, merge to the previous one.
				map.put( name, merge( existItem, item ) );
			}
			else
			{
				map.put( name, item );
			}
		}
		ArrayList<ResourceItem> results = new ArrayList<ResourceItem>( map
				.values( ) );
		// The sort key is the string form of the type, then the name. An item of type A named "z"
		// sorts before an item of type B named "a".
		Collections.sort( results, new Comparator<ResourceItem>( ) {

			public int compare( ResourceItem o1, ResourceItem o2 )
			{
				int result = o1.getResourceType( ).toString( ).compareTo(
						o2.getResourceType( ).toString( ) );
				if ( result == 0 )
				{
					return o1.getResourceName( ).compareTo(
							o2.getResourceName( ) );
				}
				return result;
			}

		} );
		return results;
	}

	protected ResourceItem merge( ResourceItem item1, ResourceItem item2 )
	{
		// Keeps item1's type and name. The path is item2's unless that is null, and the item
		// exists if either one does. For example, (path "/r/a.css", exist false) merged with
		// (null, true) gives ("/r/a.css", true).
		String path = item2.getDeployPath( ) == null
				? item1.getDeployPath( )
				: item2.getDeployPath( );
		boolean exist = item2.isExist( ) ? true : item1.isExist( );
		return new ResourceItem( item1.getResourceType( ), item1
				.getResourceName( ), path, exist );
	}

	@Override
	public IArchiveFile getArchive()
	{
		// Returns null because this task opens no archive.
		return null;
	}
	
	@Override
	public ModuleHandle getModule()
	{
		return module;
	}
	
	@Override
	public IDataEngine createDataEngine(DataEngineFactory factory, boolean needCache)
	{
		// Returns null because this task builds no data engine.
		return null;
	}
}
