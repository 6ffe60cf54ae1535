/*
 * Stand-in for a dashboard tab that holds sections and free-form gadgets, in the model extension
 * that no registry serves.
 */
package com.obvivio.birt.report.model.api.dashboard;

import java.util.List;

public interface ITabHandle extends IAbstractTabHandle
{

	List<ISectionHandle> getSections( );

	List<IGadgetItemHandle> getFreeFormGadgets( );
}
