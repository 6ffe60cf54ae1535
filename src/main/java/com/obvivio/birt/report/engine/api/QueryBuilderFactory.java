package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

/**
 * This class is used to create query builder
 */
public class QueryBuilderFactory implements IQueryBuilderFactory {
	private static IQueryBuilderFactory factory = null;

	/**
	 * Default constructor
	 */
	private QueryBuilderFactory() {
	}

	/**
	 * Get instance of QueryBuilder Factory
	 * 
	 * @return the query builder factory created by the platform
	 * @throws BirtException
	 */
	public static IQueryBuilderFactory getInstance() throws BirtException {
		// The factory is created once, from the platform extension registered under this id, and
		// every later call returns that cached object.
		if (factory == null) {
			String id = "com.obvivio.birt.report.engine.QueryBuilderFactory";
			factory = (IQueryBuilderFactory) Platform.createFactoryObject(id);
		}
		return factory;
	}

	/*
	 * (nonJavaDoc) Creates cube query builder
	 */
	public ICubeQueryBuilder createCubeQueryBuilder(CubeHandle cubeHandle) {
		// The instance methods delegate to the platform-created factory, so getInstance must have
		// run first because nothing else assigns it.
		return factory.createCubeQueryBuilder(cubeHandle);
	}

	/*
	 * (nonJavaDoc) Creates Query Builder
	 */
	public IQueryBuilder createQueryBuilder(DataSetHandle dataSetHandle) {
		return factory.createQueryBuilder(dataSetHandle);
	}

	/*
	 * (nonJavaDoc) Creates Query Builder
	 */
	public IQueryBuilder createQueryBuilder(ListingHandle handle) {
		return factory.createQueryBuilder(handle);
	}
}
