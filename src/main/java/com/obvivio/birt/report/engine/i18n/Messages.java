/*
 * Looks up message text by key in a resource bundle and can fill in arguments with MessageFormat.
 * The bundle is loaded once, for the JVM default locale, when the class is first used. Both lookup
 * methods fall back to the key wrapped in exclamation marks when the key is absent, so callers
 * always get a string back.
 */
package com.obvivio.birt.report.engine.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "com.obvivio.birt.report.engine.i18n.messages"; //$NON-NLS-1$

	/**
	 * Each constant's value equals its own name, so the constant itself is the bundle key that
	 * callers pass to getString instead of a literal string.
	 */
	public static String ACCESS_REPORTLET_ON_PAGE_LEVEL_NOT_ALLOWED = "ACCESS_REPORTLET_ON_PAGE_LEVEL_NOT_ALLOWED";
	public static String ACCESS_REPORT_ON_PAGE_LEVEL_NOT_ALLOWED = "ACCESS_REPORT_ON_PAGE_LEVEL_NOT_ALLOWED";
	public static String CAN_NOT_GET_DATAMART_DESIGN = "CAN_NOT_GET_DATAMART_DESIGN";
	public static String CAN_NOT_INITALIZE = "CAN_NOT_INITALIZE";
	public static String CAN_NOT_LOAD_DATAMART_STORAGE = "CAN_NOT_LOAD_DATAMART_STORAGE";
	public static String CAN_NOT_FIND_DATAOBJECT_FROM_DATAMART_URL = "CAN_NOT_FIND_DATAOBJECT_FROM_DATAMART_URL";
	public static String CAN_NOT_LOAD_DATAMART_DESIGN_WITH_URL = "CAN_NOT_LOAD_DATAMART_DESIGN_WITH_URL";
	public static String UNMATCH_DATAMART_DOCUMENT_TAG = "UNMATCH_DATAMART_DOCUMENT_TAG";
	public static String UNSUPPORT_DATAMART_CORE_STREAM_VERSION = "UNSUPPORT_DATAMART_CORE_STREAM_VERSION";
	public static String DATAMART_HAS_BEEN_CLOSED = "DATAMART_HAS_BEEN_CLOSED";
	public static String UNMATCH_DASHBOARD_DOCUMENT_TAG = "UNMATCH_DASHBOARD_DOCUMENT_TAG";
	public static String DATA_OBJECT_NOT_DEFINED = "DATA_OBJECT_NOT_DEFINED";
	public static String FAIL_TO_CREATE_DATAMART_STORAGE = "FAIL_TO_CREATE_DATAMART_STORAGE";
	public static String FAIL_TO_READ_DATAMART_STORAGE = "FAIL_TO_READ_DATAMART_STORAGE";
	public static String OPEN_DATAMART_DESIGN_FAIL = "OPEN_DATAMART_DESIGN_FAIL";
	public static String ERROR_WITH_STATUS = "ERROR_WITH_STATUS";
	public static String INVALID_INSTANCE_ID = "INVALID_INSTANCE_ID";
	public static String INVALID_RESULT_SET_NAME = "INVALID_RESULT_SET_NAME";
	public static String NO_PROPER_EXTRACTION = "NO_PROPER_EXTRACTION";
	public static String UNEXPECTED_CUBE_QUERY_DEFINITION = "UNEXPECTED_CUBE_QUERY_DEFINITION";
	public static String UNEXPECTED_QUERY_DEFINITION = "UNEXPECTED_QUERY_DEFINITION";
	public static String UNSUPPORT_CLONE_RUNNABLE = "UNSUPPORT_CLONE_RUNNABLE";
	public static String UNSUPPORT_GET_REPORT = "UNSUPPORT_GET_REPORT";
	public static String GADGET_NOT_SET = "GADGET_NOT_SET";
	public static String DASHBOARD_DOCUMENT_NOT_SET = "DASHBOARD_DOCUMENT_NOT_SET";
	public static String RESULTSET_COLUMN_NOT_FOUND = "RESULTSET_COLUMN_NOT_FOUND";

	/**
	 * Resolved at class initialization with the default locale of that moment; a later change to
	 * the default locale does not reload the bundle.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle( BUNDLE_NAME, Locale.getDefault( ) );

	private Messages( )
	{
	}

	public static String getString( String key )
	{
		try
		{
			return RESOURCE_BUNDLE.getString( key );
		}
		catch ( MissingResourceException e )
		{
			// A missing key shows up as marked text, for example !GADGET_NOT_SET!, instead of an
			// exception reaching the caller.
			return '!' + key + '!';
		}
	}

	public static String getString( String key, Object... arguments )
	{
		try
		{
			// The looked-up text is used as the pattern, so a bundle value of Column {0} not found
			// with the argument AMOUNT gives Column AMOUNT not found; a missing key yields the
			// marked key, which has no placeholders, so the arguments are dropped.
			return MessageFormat.format( getString( key ), arguments );
		}
		catch ( MissingResourceException e )
		{
			return '!' + key + '!';
		}
	}
}
