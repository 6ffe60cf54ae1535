/*
 * Captures the identity of a datamart data source: its URL, access type, version and, for
 * transient access, an encoded form of every bound parameter's values. A later source handle can
 * then be checked against that snapshot with matches. The constructor and matches both walk the
 * handle's parameter bindings and encode values with getStringValue, so the same values produce
 * the same stored string. The null-aware equals compares those strings.
 */
package com.obvivio.birt.report.engine.internal.datamart;

import com.obvivio.birt.report.engine.internal.datamart.storage.DatamartStorage;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ParamBindingHandle;

class DataStorageCache
{
	/**
	 * Access types the constructor and matches recognise; any other value is compared only by URL
	 * and access type.
	 */
	static final String ACCESS_TYPE_TRANSIENT = "transient";
	static final String ACCESS_TYPE_SPECIFIC_VERSION = "specificVersion";
	static final String ACCESS_TYPE_LATEST= "latest";
	String url;
	String accessType;
	/**
	 * Stays -1 unless the handle constructor runs, and matches compares it only under
	 * specificVersion.
	 */
	int version = -1;
	/**
	 * Maps parameter name to its encoded values, filled only for transient access; a null value
	 * records a binding with no value list, which is distinct from a missing key.
	 */
	HashMap<String, String> parameters = new HashMap<String, String>( );
	DatamartStorage storage;
	
	boolean enableSecuirty;
	
	DataStorageCache( )
	{
	}
	
	DataStorageCache( DataMartDataSourceHandle dm )
	{
		this.url = dm.getDataMartURL( );
		this.version = dm.getDataMartVersion( );
		this.accessType = dm.getAccessType( );
		
		// A null access type is stored as specificVersion, so accessType is never null when
		// matches calls equals on it.
		if(this.accessType == null )
		{
			this.accessType = ACCESS_TYPE_SPECIFIC_VERSION;
		}
		if(ACCESS_TYPE_TRANSIENT.equals( accessType ))
		{
			Iterator<ParamBindingHandle> paramIter = dm.paramBindingsIterator( );
			while (paramIter.hasNext( ))
			{
				ParamBindingHandle paramHandle = paramIter.next( );
				String name = paramHandle.getParamName( );
				List<Expression> exprs = dm.getDatamartParameterValues( name );
				if( exprs != null)
				{
					this.parameters.put( name, getStringValue( exprs ));
				}
				else
				{
					this.parameters.put( name, null );
				}
			}
			
		}
	}
	
	/**
	 * Joins the string form of every expression, each after its length, so ["a","b"] gives
	 * "1:a1:b" and ["ab"] gives "2:ab".
	 */
	private String getStringValue( List<Expression> exprs )
	{
		String value = "";

		for ( int i = 0; i < exprs.size( ); i++ )
		{
			Expression expr = exprs.get( i );
			String text = expr.getStringExpression( );
			value = value + ( text == null ? -1 : text.length( ) ) + ":" + text;
		}
		return value;
	}
	
	/**
	 * True only when URL and effective access type are equal, the versions are equal under
	 * specificVersion, and under transient every current binding encodes like the stored one and
	 * the binding count equals the stored map size. Example: stored {p="1:a"}; a binding p with
	 * values ["a"] matches, but ["b"] encodes as "1:b" and fails.
	 */
	boolean matches(DataMartDataSourceHandle dm )
	{
		if( !url.equals( dm.getDataMartURL( ) ))
			return false;
		// A source whose access type is null is compared as specificVersion, the stored default.
		if(!accessType.equals( dm.getAccessType( ) == null ? ACCESS_TYPE_SPECIFIC_VERSION : dm.getAccessType( ) ) )
			return false;
		if( ACCESS_TYPE_SPECIFIC_VERSION.equals( accessType ) )
		{
			if(version != dm.getDataMartVersion( ))
				return false;
		}
		
		if(ACCESS_TYPE_TRANSIENT.equals( accessType ))
		{
			Iterator<ParamBindingHandle> paramIter = dm.paramBindingsIterator( );
			int paramCount = 0;
			while ( paramIter.hasNext( ) )
			{
				paramCount++;
				ParamBindingHandle paramHandle = paramIter.next( );
				String name = paramHandle.getParamName( );
				List<Expression> exprs = dm.getDatamartParameterValues( name );
				if ( exprs != null )
				{
					String value = getStringValue( exprs );
					String oldValue = parameters.get( name );
					if ( !equals( value, oldValue ) )
					{
						return false;
					}
				}
				else
				{
					// A null value list matches only a key that was stored with null, not an
					// absent key.
					if ( !parameters.containsKey( name )
							|| parameters.get( name ) != null )
						return false;
				}
			}
			// Every binding has already matched a stored key, so a smaller count means a stored
			// parameter is no longer bound.
			if( paramCount != parameters.size( ))
				return false;
		}
		return true;
	}

	protected boolean equals( String v1, String v2 )
	{
		// Same instance, or both null
		if ( v1 == v2 )
		{
			return true;
		}
		// otherwise compare by value
		if ( v1 != null && v1.equals( v2 ) )
		{
			return true;
		}
		return false;
	}
	
}
