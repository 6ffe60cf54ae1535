/*
 * Abstract engine task that, besides the base task behavior, exposes its design module and archive
 * and can supply its own data engine to the data engine factory.
 */
package com.obvivio.birt.report.engine.internal;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.IDataEngine;
import org.eclipse.birt.report.model.api.ModuleHandle;

public abstract class ActuateEngineTask extends EngineTask
{

	protected ActuateEngineTask(ReportEngine engine, int type)
    {
        super( engine, type );
    }
    
    abstract public ModuleHandle getModule();
    abstract public IArchiveFile getArchive( );
	/**
	 * Returning null lets the factory fall back to its default engine selection.
	 */
	abstract public IDataEngine createDataEngine(DataEngineFactory factory, boolean needCache);
}
