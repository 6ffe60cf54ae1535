/*
 * Mutable holder for a query visitor, a datamart repository and a security object. Each getter
 * returns whatever its setter or registerQueryVisitor last stored, or null if nothing was set, and
 * none of the methods throws the DataException it declares.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.ISecurity;
import com.obvivio.birt.data.api.queryplan.IQueryVisitor;

import org.eclipse.birt.data.engine.core.DataException;

public class DteDataContext implements IDataContext{
	
	/**
	 * Fields are package-private, so classes in this package can read or replace them directly,
	 * bypassing the setters.
	 */
	IDataMartRepository repository;
	IQueryVisitor visitor;
	ISecurity security;

	public void registerQueryVisitor( IQueryVisitor visitor )
			throws DataException
	{
		this.visitor = visitor;
	}

	public IQueryVisitor getQueryVisitor( ) throws DataException
	{
		return visitor;
	}

	public IDataMartRepository getDataMartRepository( ) throws DataException
	{
		return repository;
	}

	public ISecurity getSecurity( ) throws DataException
	{
		return security;
	}
	
	public void setDataMartRepository( IDataMartRepository repository ) throws DataException{
		this.repository = repository;
	}

	public void setSecurity( ISecurity security ) throws DataException{
		this.security = security;
	}

}
