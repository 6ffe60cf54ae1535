package com.obvivio.birt.report.engine.internal.listresource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceUtil
{
	private static final Pattern JAVASCRIPT_STRING_EXPR1 = Pattern
			.compile( "\"([^\"]*)\"" ); //$NON-NLS-1$
	private static final Pattern JAVASCRIPT_STRING_EXPR2 = Pattern
			.compile( "'([^']*)'" ); //$NON-NLS-1$

	/**
	 * Returns the text inside a JavaScript string literal (one holding no quote of its kind), or
	 * null for null, empty or any other expression.
	 */
	public static String getConstantValue( String jsExpr )
	{
		if ( jsExpr == null || jsExpr.length( ) <= 0 )
		{
			return null;
		}

		Matcher matcher = null;
		// The first character picks the quote style, so a literal must begin with its quote to
		// match.
		if ( jsExpr.charAt( 0 ) == '"' )
		{
			matcher = JAVASCRIPT_STRING_EXPR1.matcher( jsExpr );
		}
		else
		{
			matcher = JAVASCRIPT_STRING_EXPR2.matcher( jsExpr );
		}

		if ( matcher.matches( ) )
		{
			return matcher.group( 1 );
		}

		return null;
	}
}
