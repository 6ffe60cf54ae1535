package com.obvivio.birt.report.engine.api;

/**
 * Told of each gadget a dashboard run task handles. Status: 0 started, 1 done, 2 cancelled,
 * 3 failed.
 */
public interface IGadgetHandler
{
	/**
	 * status is one of the four values 0 to 3 listed above.
	 */
	void onGadget( String gadgetName, int status );

	void finish( );
}
