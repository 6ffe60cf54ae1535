/*
 * Stand-in for a named gadget of a dashboard in the model extension that no registry serves.
 */
package com.obvivio.birt.report.model.api.dashboard;

public interface IGadgetItemHandle
{

	String getName( );

	IGadgetContentHandle getContent( );
}
