/*
 * Registers with a data session the data sets and cubes that a dashboard design element depends
 * on. A recursive walk covers the element, the contents of its element-typed properties and its
 * slot contents, and collects each data set and cube once into two lists. A data view contributes
 * what its report-let handle uses, while other gadget content and report items contribute their
 * own data set and cube. Only entries that have clients are then defined, data sets first. Each
 * failure is logged and recorded on the context without stopping the rest.
 */
package com.obvivio.birt.report.engine.internal.dashboard.util;

import com.obvivio.birt.report.model.api.dashboard.IDataViewHandle;
import com.obvivio.birt.report.model.api.dashboard.IGadgetContentHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.engine.adapter.ModelDteApiAdapter;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.metadata.IPropertyType;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

public class DashboardHelper
{

	public void defineDataInsideElement(
			DesignElementHandle designElementHandle,
			ModelDteApiAdapter adapter, Logger logger,
			ExecutionContext context, DataRequestSession dteSession )
	{
		List<DataSetHandle> dataSetList = new ArrayList<DataSetHandle>( );
		List<CubeHandle> cubeList = new ArrayList<CubeHandle>( );
		fetchUsingData( designElementHandle, dataSetList, cubeList );
		for ( int i = 0; i < dataSetList.size( ); i++ )
		{
			DataSetHandle dataset = dataSetList.get( i );
			// Data sets whose clients iterator is empty are skipped and not defined.
			if ( dataset.clientsIterator( ).hasNext( ) )
			{
				try
				{
					adapter.defineDataSet( dataset, dteSession );
				}
				catch ( BirtException be )
				{
					// The error is logged as SEVERE and attached to the failing data set in the
					// context, and the loop goes on with the next one.
					logger.log( Level.SEVERE, be.getMessage( ), be );
					context.addException( dataset, be );
				}
			}
		}
		for ( int i = 0; i < cubeList.size( ); i++ )
		{
			CubeHandle cube = cubeList.get( i );
			// Cubes follow the same client rule and error handling as data sets.
			if ( cube.clientsIterator( ).hasNext( ) )
			{
				try
				{
					dteSession.defineCube( cube );
				}
				catch ( BirtException be )
				{
					logger.log( Level.SEVERE, be.getMessage( ), be );
					context.addException( cube, be );
				}
			}
		}
	}

	/**
	 * Collects the data sets and cubes used by the element and everything it
	 * contains.
	 */
	private void fetchUsingData( DesignElementHandle elementHandle,
			List<DataSetHandle> dataSetList, List<CubeHandle> cubeList )
	{
		if ( elementHandle instanceof IGadgetContentHandle )
		{
			// A data view adds nothing itself: the walk moves into its report-let handle, then
			// continues below with the view's own properties and slots.
			if ( elementHandle instanceof IDataViewHandle )
			{
				IDataViewHandle dataViewHandle = (IDataViewHandle) elementHandle;
				ReportItemHandle reportItemHandle = dataViewHandle
						.getReportLetHandle( );
				fetchUsingData( reportItemHandle, dataSetList, cubeList );
			}
			else
			{
				IGadgetContentHandle gadgetContentHandle = (IGadgetContentHandle) elementHandle;
				DataSetHandle dataSetHandle = gadgetContentHandle.getDataSet( );
				// The membership check keeps each data set once even when several items share it.
				if ( dataSetHandle != null && !dataSetList.contains( dataSetHandle ) )
				{
					dataSetList.add( dataSetHandle );
				}
				CubeHandle cubeHandle = gadgetContentHandle.getCube( );
				if ( cubeHandle != null && !cubeList.contains( cubeHandle ) )
				{
					cubeList.add( cubeHandle );
				}
			}
		}
		else if ( elementHandle instanceof ReportItemHandle )
		{
			ReportItemHandle reportItemHandle = (ReportItemHandle) elementHandle;
			DataSetHandle dataSetHandle = reportItemHandle.getDataSet( );
			if ( dataSetHandle != null && !dataSetList.contains( dataSetHandle ) )
			{
				dataSetList.add( dataSetHandle );
			}
			CubeHandle cubeHandle = reportItemHandle.getCube( );
			if ( cubeHandle != null && !cubeList.contains( cubeHandle ) )
			{
				cubeList.add( cubeHandle );
			}
		}
		// Go through all properties and their contents
		Iterator iterator = elementHandle.getPropertyIterator( );
		while ( iterator.hasNext( ) )
		{
			PropertyHandle propertyHandler = (PropertyHandle) iterator.next( );
			// Only properties of the element type are descended into. Their contents are treated
			// as design elements.
			if ( propertyHandler.getPropertyDefn( ).getTypeCode( ) == IPropertyType.ELEMENT_TYPE )
			{
				List list = propertyHandler.getContents( );
				if ( list != null && list.size( ) > 0 )
				{
					for ( int i = 0; i < list.size( ); i++ )
					{
						DesignElementHandle handle = (DesignElementHandle) list
								.get( i );
						fetchUsingData( handle, dataSetList, cubeList );
					}
				}
			}
		}
		// Slot contents are walked after property contents. Nothing returns early above, so every
		// element, whatever its type, reaches both walks.
		Iterator<SlotHandle> slotHandleIterator = elementHandle.slotsIterator( );
		while ( slotHandleIterator.hasNext( ) )
		{
			SlotHandle slotHandle = slotHandleIterator.next( );
			Iterator elementIterator = slotHandle.iterator( );
			while ( elementIterator.hasNext( ) )
			{
				DesignElementHandle designElementHandle = (DesignElementHandle) elementIterator
						.next( );
				fetchUsingData( designElementHandle, dataSetList, cubeList );
			}

		}
	}
}
