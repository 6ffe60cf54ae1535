/*
 * Walks a BIRT module and passes each external file it refers to to addResource. process picks a
 * walk by module kind. A report design gets the fullest walk, which adds its CSS files, its
 * element tree, and its data sets and data sources. A library adds theme CSS files to the common
 * steps. Any other module gets only included libraries, included scripts, script libraries and
 * properties files. Steps run in the fixed order written in each process method.
 */
package com.obvivio.birt.report.engine.internal.listresource;

import com.obvivio.birt.report.engine.api.ResourceItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.report.model.api.AbstractThemeHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.IncludeScriptHandle;
import org.eclipse.birt.report.model.api.IncludedCssStyleSheetHandle;
import org.eclipse.birt.report.model.api.IncludedLibraryHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScriptLibHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.StructureHandle;

public class ModuleProcessor extends ElementProcessor
{

	public ModuleProcessor( String baseFile, ModuleHandle module,
			List<ResourceItem> resources, Map<String, Object> appContext )
	{
		super( baseFile, module, resources, appContext );
	}

	public void process( )
	{
		if ( module instanceof ReportDesignHandle )
		{
			processDesign( (ReportDesignHandle) module );
		}
		else if ( module instanceof LibraryHandle )
		{
			processLibrary( (LibraryHandle) module );
		}
		else
		{
			processModule( module );
		}
	}

	/**
	 * processElement runs before processDataSources, which reads the inherited dataSets collection
	 * rather than walking the design itself.
	 */
	protected void processDesign( ReportDesignHandle design )
	{
		processLibraries( design );
		processIncludeScripts( design );
		processScriptLibs( design );
		processPropertiesFiles( design );
		processThemes( design, ReportDesignHandle.THEMES_SLOT );
		processCSSFiles( design );
		processElement( design );
		processDataSources( design );
	}

	protected void processLibrary( LibraryHandle library )
	{
		processLibraries( library );
		processIncludeScripts( library );
		processScriptLibs( library );
		processPropertiesFiles( library );
		processThemes( library, LibraryHandle.THEMES_SLOT );
	}

	protected void processModule( ModuleHandle module )
	{
		processLibraries( module );
		processIncludeScripts( module );
		processScriptLibs( module );
		processPropertiesFiles( module );
	}

	/**
	 * Each data set is processed in collection order. Data sources are first gathered into a set,
	 * so a source shared by several data sets is processed once, and a data set without a source
	 * adds none. A HashSet is used, so the order of sources is not fixed.
	 */
	protected void processDataSources( ReportDesignHandle design )
	{
		Set<DataSourceHandle> dataSources = new HashSet<DataSourceHandle>( );
		for ( DataSetHandle dataSet : dataSets )
		{
			process( dataSet );
			DataSourceHandle dataSource = dataSet.getDataSource( );
			if ( dataSource != null )
			{
				dataSources.add( dataSource );
			}
		}
		for ( DataSourceHandle dataSource : dataSources )
		{
			process( dataSource );
		}
	}

	private void processIncludeScripts( ModuleHandle module )
	{
		Iterator<StructureHandle> scriptFiles = module
				.includeScriptsIterator( );
		while ( scriptFiles.hasNext( ) )
		{
			IncludeScriptHandle one = (IncludeScriptHandle) scriptFiles.next( );
			addResource( one.getFileName( ) );
		}
	}

	private void processScriptLibs( ModuleHandle module )
	{
		Iterator<StructureHandle> scriptFiles = module.scriptLibsIterator( );
		while ( scriptFiles.hasNext( ) )
		{
			ScriptLibHandle one = (ScriptLibHandle) scriptFiles.next( );
			// Script libraries are recorded by their name. Include scripts, libraries and CSS
			// files use their file name instead.
			addResource( one.getName( ) );
		}
	}

	private void processPropertiesFiles( ModuleHandle module )
	{
		List<String> propFileNames = module.getIncludeResources( );

		if ( propFileNames == null )
		{
			return;
		}

		for ( int i = 0; i < propFileNames.size( ); i++ )
		{
			String prefix = propFileNames.get( i );
			// Each include-resource entry is a base name and is recorded with ".properties"
			// appended, so "messages" becomes "messages.properties". A null list adds nothing.
			addResource( prefix + ".properties" );
		}
	}

	private void processLibraries( ModuleHandle module )
	{

		// report design include library files

		Iterator<IncludedLibraryHandle> libraries = module
				.includeLibrariesIterator( );
		while ( libraries.hasNext( ) )
		{
			IncludedLibraryHandle include = libraries.next( );
			addResource( include.getFileName( ) );
		}

	}

	private void processCSSFiles( ReportDesignHandle report )
	{
		Iterator<StructureHandle> cssFiles = report.includeCssesIterator( );
		while ( cssFiles.hasNext( ) )
		{
			IncludedCssStyleSheetHandle one = (IncludedCssStyleSheetHandle) cssFiles
					.next( );
			addResource( one.getFileName( ) );
		}
	}

	private void processThemes( ModuleHandle module, int themeSlotId )
	{
		// themeSlotId selects the themes slot of the design or the library. Each theme's included
		// CSS files are recorded, and a null slot entry is skipped.
		SlotHandle themeSlot = module.getSlot( themeSlotId );
		DesignElementHandle item;
		AbstractThemeHandle theme;
		for ( int i = 0; i < themeSlot.getCount( ); i++ )
		{
			item = themeSlot.get( i );
			theme = (AbstractThemeHandle) item;
			if ( theme != null )
			{
				Iterator<StructureHandle> cssFiles = theme
						.includeCssesIterator( );
				while ( cssFiles.hasNext( ) )
				{
					IncludedCssStyleSheetHandle one = (IncludedCssStyleSheetHandle) cssFiles
							.next( );
					addResource( one.getFileName( ) );
				}
			}
		}
	}

}
