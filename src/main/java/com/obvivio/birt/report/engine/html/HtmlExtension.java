/*
 * Keys for values the generate and render extensions put in content extension maps.
 */
package com.obvivio.birt.report.engine.html;

/**
 * HTML renderer extension.
 * 
 */
public interface HtmlExtension
{
	String HTML_DATA_OBJECTS = "actuate.html.dataobjects";
	String HTML_CLIENT_SCRIPTS = "html.clientScripts";
}
