/*
 * Collects the columns, filters and sorts of a cube query, then build turns them into an
 * ICubeQueryDefinition.
 */
package com.obvivio.birt.report.engine.api;

import com.ibm.icu.util.ULocale;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;

/**
 * Builds the query definition of a cube.
 */
public interface ICubeQueryBuilder
{
	void setSelectColumns( String[] selectColumns );

	void setFilters( IFilterDefinition[] filters );

	/**
	 * Names the target level and qualifies it by axis levels and their values.
	 */
	void addFilter( String targetLevel, String[] axisQualifierLevel,
			Object[] axisQualifierValue, IBaseExpression expr );

	void setSorts( ISortDefinition[] sorts );

	/**
	 * A sort on a target level, with the same kind of axis qualifiers, plus a direction, a
	 * strength and a locale.
	 */
	void addSort( String targetLevel, String[] axisQualifierLevel,
			Object[] axisQualifierValue, IScriptExpression expr,
			int sortDirection, int sortStrength, ULocale locale );

	void setEnableLevelDisplayName( boolean enableLevelDisplayName );

	ICubeQueryDefinition build( ) throws BirtException;
}
