package com.obvivio.birt.report.engine.internal.listresource;

import com.obvivio.birt.report.engine.api.ResourceItem;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.report.model.api.AbstractScalarParameterHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ImageHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.metadata.IElementPropertyDefn;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularHierarchyHandle;

/**
 * Collects the resources that the elements of a module use into a result list, and the data sets
 * those elements use. A file resource is typed by its extension in lower case ("rptlibrary", "js",
 * "properties", "css", "png"), a JDBC driver by "jdbc".
 */
public class ElementProcessor
{

	/**
	 * A data source counts as JDBC only with this extension id.
	 */
	static final String JDBC_EXTENSION_ID = "org.eclipse.birt.report.data.oda.jdbc"; //$NON-NLS-1$
	/**
	 * JDBC data source property that holds the driver class name.
	 */
	static final String JDBC_DRIVER_CLASS = "odaDriverClass"; //$NON-NLS-1$
	/**
	 * App-context key of BIRT's JDBC driver class path: jar files separated by ';'.
	 */
	static final String JDBC_DRIVER_CLASSPATH = "OdaJDBCDriverClassPath"; //$NON-NLS-1$
	/**
	 * Type given to driver resource items.
	 */
	static final String JDBC_DRIVER_TYPE = "jdbc"; //$NON-NLS-1$
	/**
	 * ODA properties that name a file: the XML data source's data and schema files, the Excel
	 * data source's file and the old XML data set's file.
	 */
	static final String[] ODA_FILE_PROPERTIES = {"FILELIST", "SCHEMAFILELIST", "URI", "XML_FILE"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * The design file the module was opened from.
	 */
	protected String baseFile;
	protected ModuleHandle module;
	/**
	 * Shared with the caller. Items are only appended, never merged, so a file named twice is
	 * listed twice.
	 */
	protected List<ResourceItem> resources;
	/**
	 * May be null; then no driver class path is used.
	 */
	protected Map<String, Object> appContext;
	/**
	 * The data sets met while walking the elements, each once, in the order met.
	 */
	protected Set<DataSetHandle> dataSets = new LinkedHashSet<DataSetHandle>( );

	public ElementProcessor( String baseFile, ModuleHandle module,
			List<ResourceItem> resources, Map<String, Object> appContext )
	{
		this.baseFile = baseFile;
		this.module = module;
		this.resources = resources;
		this.appContext = appContext;
	}

	/**
	 * Adds the named file. It exists when the module's resource locator finds it, and its deploy
	 * path is then the location found. A null or empty name adds nothing.
	 */
	protected void addResource( String name )
	{
		if ( name == null || name.length( ) == 0 )
		{
			return;
		}
		URL url = module.findResource( name, IResourceLocator.OTHERS, appContext );
		// The text after the last dot, in lower case: "lib/Common.RptLibrary" gives "rptlibrary".
		// A name with no dot gives the whole name in lower case.
		String type = name.substring( name.lastIndexOf( '.' ) + 1 ).toLowerCase( Locale.ENGLISH );
		// A name the locator does not find is still listed, marked missing and with no deploy
		// path.
		resources.add( new ResourceItem( type, name, url == null ? null : url.toExternalForm( ),
				url != null ) );
	}

	/**
	 * Walks the element and everything it contains, in slots and in content properties: image
	 * items add their file, and report items, scalar parameters, tabular cubes and hierarchies
	 * add their data set to the data sets met.
	 */
	protected void processElement( DesignElementHandle element )
	{
		// Not part of the chain below, because an image item is also a report item, so it adds
		// both its file and its data set.
		if ( element instanceof ImageHandle )
		{
			processImage( (ImageHandle) element );
		}
		// Only the first matching type adds a data set.
		if ( element instanceof ReportItemHandle )
		{
			addDataSet( ( (ReportItemHandle) element ).getDataSet( ) );
		}
		else if ( element instanceof AbstractScalarParameterHandle )
		{
			addDataSet( ( (AbstractScalarParameterHandle) element ).getDataSet( ) );
		}
		else if ( element instanceof TabularCubeHandle )
		{
			addDataSet( ( (TabularCubeHandle) element ).getDataSet( ) );
		}
		else if ( element instanceof TabularHierarchyHandle )
		{
			addDataSet( ( (TabularHierarchyHandle) element ).getDataSet( ) );
		}
		// Recursive, slots first and then content properties; the call stack grows with the depth
		// of the element tree.
		Iterator<SlotHandle> slots = element.slotsIterator( );
		while ( slots.hasNext( ) )
		{
			for ( Object content : slots.next( ).getContents( ) )
			{
				processElement( (DesignElementHandle) content );
			}
		}
		// Elements held in content properties are not in any slot, so they are walked here.
		for ( IElementPropertyDefn property : element.getDefn( ).getContents( ) )
		{
			for ( Object content : element.getContents( property.getName( ) ) )
			{
				processElement( (DesignElementHandle) content );
			}
		}
	}

	private void addDataSet( DataSetHandle dataSet )
	{
		if ( dataSet != null )
		{
			// The set ignores a data set already met and keeps the order of first meeting.
			dataSets.add( dataSet );
		}
	}

	/**
	 * Only an image whose source is a file names a resource: a constant expression is the file
	 * name itself, a script expression names one when it is a string literal.
	 */
	private void processImage( ImageHandle image )
	{
		if ( !"file".equals( image.getSource( ) ) ) //$NON-NLS-1$
		{
			return;
		}
		ExpressionHandle file = image.getExpressionProperty( ImageHandle.URI_PROP );
		if ( file != null && file.getStringExpression( ) != null )
		{
			// Script text is trimmed first, so surrounding spaces do not stop a string literal
			// from being seen.
			addResource( "constant".equals( file.getType( ) ) //$NON-NLS-1$
					? file.getStringExpression( )
					: ResourceUtil.getConstantValue( file.getStringExpression( ).trim( ) ) );
		}
	}

	/**
	 * Adds the files that the data set's ODA properties name.
	 */
	protected void process( DataSetHandle dataSet )
	{
		processFileProperties( dataSet );
	}

	/**
	 * Adds the files that the data source's ODA properties name, and for a JDBC data source its
	 * driver class, which exists when JdbcUtil can load it, from the jars of the app context's
	 * driver class path when one is given.
	 */
	protected void process( DataSourceHandle dataSource )
	{
		processFileProperties( dataSource );
		// Only ODA data sources with the JDBC extension id go further; others add only their file
		// properties.
		if ( dataSource instanceof OdaDataSourceHandle
				&& JDBC_EXTENSION_ID.equals( ( (OdaDataSourceHandle) dataSource ).getExtensionID( ) ) )
		{
			String driverClass = getPropertyValue( dataSource, JDBC_DRIVER_CLASS );
			if ( driverClass != null && driverClass.length( ) > 0 )
			{
				// A class path that is not a String is ignored, as is a missing app context.
				Object jarList = appContext == null ? null : appContext.get( JDBC_DRIVER_CLASSPATH );
				boolean exist = new JdbcUtil( ).isJdbcExist( driverClass,
						jarList instanceof String ? (String) jarList : null );
				// A driver is listed with no deploy path, whether or not it was found.
				resources.add( new ResourceItem( JDBC_DRIVER_TYPE, driverClass, null, exist ) );
			}
		}
	}

	private void processFileProperties( DesignElementHandle element )
	{
		for ( String property : ODA_FILE_PROPERTIES )
		{
			// A null or empty value adds nothing.
			addResource( getPropertyValue( element, property ) );
		}
	}

	/**
	 * A property bound to an expression gives the expression's string literal, if it is one;
	 * otherwise the property's own value.
	 */
	private String getPropertyValue( DesignElementHandle element, String property )
	{
		// A binding wins over the property's own value, even when it is not a literal.
		String binding = element.getPropertyBinding( property );
		if ( binding != null )
		{
			return ResourceUtil.getConstantValue( binding.trim( ) );
		}
		return element.getStringProperty( property );
	}
}
