/*
 * Stand-in for a section of a dashboard tab in the model extension that no registry serves.
 */
package com.obvivio.birt.report.model.api.dashboard;

import java.util.List;

public interface ISectionHandle
{

	List<IGadgetItemHandle> getAllGadgets( );
}
