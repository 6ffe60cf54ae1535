/*
 * Stand-in for the data mart data set of the model extension that no registry serves: a data set
 * that stands for a data set (its data object) of the data mart behind its data mart data source.
 * It is a BIRT script data set that holds its data object name itself and takes the data object's
 * cached column list; only create makes one, so a design read from a file never holds one. Its
 * scripts, which BIRT's data engine runs, take the columns and rows of the data object's stored
 * result from the data mart storage that the data context's repository gives for the data source.
 */
package com.obvivio.birt.report.model.api;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;

import java.math.BigDecimal;
import java.util.Date;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.JSDataSetImpl;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.CachedMetaData;
import org.mozilla.javascript.Scriptable;

public class DataMartDataSetHandle extends ScriptDataSetHandle
{

	protected String dataObject;

	protected DataMartDataSetHandle( ScriptDataSetHandle dataSet )
	{
		super( dataSet.getModule( ), dataSet.getElement( ) );
	}

	public static DataMartDataSetHandle create( ElementFactory factory, String name )
	{
		return new DataMartDataSetHandle( factory.newScriptDataSet( name ) );
	}

	/**
	 * Set after the data source.
	 */
	public void setDataObject( String dataObject ) throws SemanticException
	{
		this.dataObject = dataObject;
		DataSetHandle instance = getDataObjectInstance( );
		if ( instance != null && instance.getCachedMetaDataHandle( ) != null )
		{
			setCachedMetaData( (CachedMetaData) instance.getCachedMetaDataHandle( ).getStructure( ).copy( ) );
		}
		// BIRT's data engine runs these scripts of the script data set, which call the methods below
		String self = "Packages." + DataMartDataSetHandle.class.getName( ); //$NON-NLS-1$
		String args = "reportContext, " + JavascriptEvalUtil.transformToJsExpression( getDataSourceName( ) ) //$NON-NLS-1$
				+ ", " + JavascriptEvalUtil.transformToJsExpression( dataObject ) + " )"; //$NON-NLS-1$ //$NON-NLS-2$
		setDescribe( "return " + self + ".describe( this, " + args + ";" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		setOpen( "dataMartRows = " + self + ".open( " + args + ";" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		setFetch( "return " + self + ".fetch( dataMartRows, row );" ); //$NON-NLS-1$ //$NON-NLS-2$
		setClose( "dataMartRows.getQueryResults( ).close( );" ); //$NON-NLS-1$
	}

	/**
	 * @return the data set of the data mart that this data set stands for, or null when the data
	 *         mart cannot be opened or has no such data set
	 */
	public DataSetHandle getDataObjectInstance( )
	{
		DataMartHandle dataMart = ( (DataMartDataSourceHandle) getDataSource( ) ).getDataMart( );
		return dataMart == null ? null : dataMart.findDataSet( dataObject );
	}

	/**
	 * The describe script: adds the stored result's columns to the data set.
	 */
	public static boolean describe( JSDataSetImpl dataSet, IReportContext context, String dataMart,
			String dataObject ) throws BirtException
	{
		IResultIterator rows = open( context, dataMart, dataObject );
		IResultMetaData meta = rows.getResultMetaData( );
		for ( int i = 1; i <= meta.getColumnCount( ); i++ )
		{
			Class<?> type = DataType.getClass( meta.getColumnType( i ) );
			dataSet.addDataSetColumn( meta.getColumnName( i ), type == Integer.class ? "INTEGER" //$NON-NLS-1$
					: type == Double.class ? "DOUBLE" : type == BigDecimal.class ? "DECIMAL" //$NON-NLS-1$ //$NON-NLS-2$
							: type == String.class ? "STRING" //$NON-NLS-1$
									: Date.class.isAssignableFrom( type ) ? "DATE" : "ANY" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		rows.getQueryResults( ).close( );
		return true;
	}

	/**
	 * The open script: the stored rows of the data mart data set named by the data object.
	 * 
	 * @throws DataException
	 *             when the data mart has no such data set or the storage holds no rows of it
	 */
	public static IResultIterator open( IReportContext context, String dataMart, String dataObject )
			throws BirtException
	{
		IDataMartRepository repository = ( (IDataContext) context.getAppContext( ).get(
				"com.obvivio.birt.data.api.IDataContext" ) ).getDataMartRepository( ); //$NON-NLS-1$
		DataSetHandle dataSet = repository.getDatamartDesign( dataMart ).getDataMart( ).findDataSet( dataObject );
		if ( dataSet == null )
		{
			throw new DataException( "The data mart has no data set " + dataObject ); //$NON-NLS-1$
		}
		// the data mart run names each query by the element id of its data set
		return repository.getDatamartStorage( dataMart ).getQueryResults( String.valueOf( dataSet.getID( ) ) )
				.getResultIterator( );
	}

	/**
	 * The fetch script: copies the next stored row into the data set's row.
	 */
	public static boolean fetch( IResultIterator rows, Scriptable row ) throws BirtException
	{
		if ( !rows.next( ) )
		{
			return false;
		}
		IResultMetaData meta = rows.getResultMetaData( );
		for ( int i = 1; i <= meta.getColumnCount( ); i++ )
		{
			row.put( meta.getColumnName( i ), row, rows.getValue( meta.getColumnName( i ) ) );
		}
		return true;
	}
}
