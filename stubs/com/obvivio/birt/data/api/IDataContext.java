/*
 * Stand-in for the data context of the data-engine extension that no registry serves: what the
 * engine hands to the data engine through the app context key
 * "com.obvivio.birt.data.api.IDataContext" (data mart repository, security, query visitor).
 */
package com.obvivio.birt.data.api;

import com.obvivio.birt.data.api.queryplan.IQueryVisitor;

import org.eclipse.birt.data.engine.core.DataException;

public interface IDataContext
{

	void registerQueryVisitor( IQueryVisitor visitor ) throws DataException;

	IQueryVisitor getQueryVisitor( ) throws DataException;

	IDataMartRepository getDataMartRepository( ) throws DataException;

	void setDataMartRepository( IDataMartRepository repository ) throws DataException;

	ISecurity getSecurity( ) throws DataException;

	void setSecurity( ISecurity security ) throws DataException;
}
