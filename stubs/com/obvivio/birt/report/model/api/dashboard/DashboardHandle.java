/*
 * Stand-in for the dashboard of a report design in the model extension that no registry serves.
 * The dashboard of a design is built from its body: one tab holding one section, and every named
 * top-level item of the body is a gadget of that section, with that name, whose content is a data
 * view of the item. The handle works over the design's own element.
 */
package com.obvivio.birt.report.model.api.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.core.DesignElement;

public class DashboardHandle extends DesignElementHandle implements IDashboardHandle
{

	protected ReportDesignHandle design;
	protected TabHandle tab;

	protected DashboardHandle( ReportDesignHandle design, TabHandle tab )
	{
		super( design.getModule( ) );
		this.design = design;
		this.tab = tab;
		initializeSlotHandles( );
	}

	/**
	 * Builds the dashboard of the design from the items of its body, in body order. Items without
	 * a name are no gadgets.
	 */
	public static DashboardHandle getDashboard( ReportDesignHandle design )
	{
		List<IGadgetItemHandle> gadgets = new ArrayList<IGadgetItemHandle>( );
		for ( Object content : design.getBody( ).getContents( ) )
		{
			ReportItemHandle item = (ReportItemHandle) content;
			if ( item.getName( ) != null )
			{
				gadgets.add( new GadgetItemHandle( item.getName( ),
						new DataViewHandle( item ) ) );
			}
		}
		return new DashboardHandle( design,
				new TabHandle( new SectionHandle( gadgets ) ) );
	}

	public DesignElement getElement( )
	{
		return design.getElement( );
	}

	public List<IAbstractTabHandle> getTabs( )
	{
		return Collections.<IAbstractTabHandle> singletonList( tab );
	}

	public IAbstractTabHandle getTabByIndex( int index )
	{
		return getTabs( ).get( index );
	}

	public IGadgetItemHandle findGadgetItem( String name )
	{
		for ( IGadgetItemHandle gadget : getAllGadgets( ) )
		{
			if ( gadget.getName( ).equals( name ) )
			{
				return gadget;
			}
		}
		return null;
	}

	public List<IGadgetItemHandle> getAllGadgets( )
	{
		return tab.getSections( ).get( 0 ).getAllGadgets( );
	}
}
