/*
 * Stand-in for the data mart helper of the data-engine adapter that no registry serves: it gives
 * the data engine's view of a data mart design.
 */
package com.obvivio.birt.data.adapter;

import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.report.model.api.DataMartHandle;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;

public class DataMartUtil
{

	public static IDataMartDesign createDataMartDesign( final DataMartHandle dataMart,
			final ScriptContext scriptContext ) throws BirtException
	{
		return new IDataMartDesign( ) {

			public DataMartHandle getDataMart( )
			{
				return dataMart;
			}

			public ScriptContext getScriptContext( )
			{
				return scriptContext;
			}
		};
	}
}
