package com.obvivio.birt.report.engine.html;

import java.util.Date;
import java.util.Map;

/**
 * Writes Java values as JavaScript source.
 */
public class JavascriptUtil
{

	private JavascriptUtil( )
	{
	}

	/**
	 * The data objects as a JavaScript object literal, one property per entry: strings quoted and
	 * escaped, numbers and booleans as they are, null as null, dates as new Date(millis), anything
	 * else as the string of its toString. For example {"year" : 2010, "name" : "A\"B"}. A null map
	 * gives the empty object {}.
	 */
	public static String createDataObject( Map<String, Object> dataObjects )
	{
		StringBuilder sb = new StringBuilder( "{" ); //$NON-NLS-1$
		if ( dataObjects != null )
		{
			for ( Map.Entry<String, Object> entry : dataObjects.entrySet( ) )
			{
				// A length of 1 means only the opening brace has been written, so the first entry
				// gets no separator.
				if ( sb.length( ) > 1 )
				{
					sb.append( ", " ); //$NON-NLS-1$
				}
				// Keys are quoted like string values, so a null key throws NullPointerException.
				appendString( sb, entry.getKey( ) );
				sb.append( " : " ); //$NON-NLS-1$
				appendValue( sb, entry.getValue( ) );
			}
		}
		return sb.append( "}" ).toString( ); //$NON-NLS-1$
	}

	private static void appendValue( StringBuilder sb, Object value )
	{
		if ( value == null )
		{
			sb.append( "null" ); //$NON-NLS-1$
		}
		else if ( value instanceof Number || value instanceof Boolean )
		{
			// Written with toString. A Double NaN or infinity comes out as NaN, Infinity or
			// -Infinity, which JavaScript also reads.
			sb.append( value );
		}
		else if ( value instanceof Date )
		{
			// Milliseconds since the epoch are the count a JavaScript Date takes, so the instant
			// is kept in any time zone.
			sb.append( "new Date(" ).append( ( (Date) value ).getTime( ) ).append( ")" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			appendString( sb, value.toString( ) );
		}
	}

	/**
	 * Quotes the text. Backslash, quote, control characters, '<' (so that "</script>" cannot end
	 * the page's script element) and the two JavaScript line separators are written as escapes.
	 */
	private static void appendString( StringBuilder sb, String text )
	{
		sb.append( '"' );
		for ( int i = 0; i < text.length( ); i++ )
		{
			char c = text.charAt( i );
			// Only these two characters get a backslash escape; every other printable character is
			// copied as it is.
			if ( c == '"' || c == '\\' )
			{
				sb.append( '\\' ).append( c );
			}
			else if ( c < 0x20 || c == '<' || c == '\u2028' || c == '\u2029' )
			{
				// A backslash and u, then four lowercase hex digits: '<' gives 003c and a tab
				// gives 0009.
				sb.append( String.format( "\\u%04x", (int) c ) ); //$NON-NLS-1$
			}
			else
			{
				sb.append( c );
			}
		}
		sb.append( '"' );
	}
}
