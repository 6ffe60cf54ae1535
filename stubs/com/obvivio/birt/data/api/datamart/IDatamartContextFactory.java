/*
 * Stand-in for the factory of the data-engine extension that no registry serves which gives the
 * script context of a stored data mart (app-context key "DATAMART_CONTEXT_FACTORY").
 */
package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;

public interface IDatamartContextFactory
{

	ScriptContext getScriptContext( IArchiveFile dataFile ) throws BirtException;
}
