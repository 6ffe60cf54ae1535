/*
 * Data engine contract extended with two calls that take a gadget id, one for the start and one
 * for the end of that gadget.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.data.IDataEngine;

public interface IDashboardDataEngine extends IDataEngine {
	public void startGadget(String gadgetId)throws EngineException;
	public void endGadget(String gadgetId)throws EngineException;
}
