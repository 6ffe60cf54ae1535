/*
 * Stand-in for the design of a data mart as the data-engine extension that no registry serves
 * sees it: the data mart design and the script context its scripts run in.
 */
package com.obvivio.birt.data.api.datamart;

import com.obvivio.birt.report.model.api.DataMartHandle;

import org.eclipse.birt.core.script.ScriptContext;

public interface IDataMartDesign
{

	DataMartHandle getDataMart( );

	ScriptContext getScriptContext( );
}
