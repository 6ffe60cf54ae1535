/*
 * Stand-in for the dashboard of a report design in the model extension that no registry serves:
 * its tabs and the gadgets they hold.
 */
package com.obvivio.birt.report.model.api.dashboard;

import java.util.List;

import org.eclipse.birt.report.model.core.Module;

public interface IDashboardHandle
{

	/**
	 * @return the module of the report design the dashboard belongs to
	 */
	Module getModule( );

	List<IAbstractTabHandle> getTabs( );

	IAbstractTabHandle getTabByIndex( int index );

	/**
	 * @return the first gadget with this name, or null
	 */
	IGadgetItemHandle findGadgetItem( String name );

	List<IGadgetItemHandle> getAllGadgets( );
}
