package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.IResultMetaData;

/**
 * The columns of an extracted cube.
 */
public interface ICubeMetaData extends IResultMetaData
{
}
