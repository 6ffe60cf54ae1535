/*
 * Marker type for cube extraction options; it adds no methods.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.IDataExtractionOption;

public interface ICubeExtractionOption extends IDataExtractionOption
{
}
