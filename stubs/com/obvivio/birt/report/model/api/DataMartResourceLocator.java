/*
 * Stand-in for the resource locator of the model extension that no registry serves: a BIRT
 * resource locator that also finds the design of a data mart, which the data mart data source
 * asks it for.
 */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.DefaultResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;

public abstract class DataMartResourceLocator extends DefaultResourceLocator
{

	public abstract DataMartHandle findDatamart( ModuleHandle moduleHandle, String datamartFileName,
			int version, String accessType ) throws BirtException;
}
