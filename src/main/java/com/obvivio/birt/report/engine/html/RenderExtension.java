/*
 * At render time, builds a JavaScript snippet that defines and creates a client-side control for
 * the report root and stores it in the root's extensions under HtmlExtension.HTML_CLIENT_SCRIPTS.
 * It combines the variable values left by GenerateExtension with the design's onContentUpdate
 * script, which is used only for embeddable HTML output.
 */
package com.obvivio.birt.report.engine.html;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.extension.engine.ContentProcessorAdapter;
import org.eclipse.birt.report.engine.extension.engine.IContentProcessor;
import org.eclipse.birt.report.engine.extension.engine.IRenderContext;
import org.eclipse.birt.report.engine.extension.engine.IRenderExtension;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * The implementation of the HTML render extension
 *
 */
public class RenderExtension implements IRenderExtension
{
	public RenderExtension( IRenderContext context )
	{  
	}
	
	public void close( )
	{
	}

	public IContentProcessor getRenderProcessor( )
	{
		return new RenderProcessor( );
	}
	
	class RenderProcessor extends ContentProcessorAdapter
	{
		public void start( IReportContent reportContent ) throws EngineException
		{ 
			Map<String, Object> dataObject = getDataObject( reportContent );
			
			IRenderOption renderOption = reportContent.getReportContext( ).getRenderOption( );
			HTMLRenderOption option = new HTMLRenderOption( renderOption );
			// Non-embeddable output skips the onContentUpdate script, though data objects alone
			// can still produce the snippet.
			String clientScripts = option.getEmbeddable( ) ? getClientScript( reportContent ) : null;
			
			// With neither script nor data objects, nothing is written to the root's extensions.
			if ( clientScripts != null || dataObject != null )
			{
				String prefix = option.getHTMLIDNamespace( );
				// Example: namespace "ns" gives prefix "ns_", so bookmark "HtmlControl_1" yields
				// class "ns_HTMLControl_Report" and id "ns_HtmlControl_1"; a null or empty
				// namespace gives no prefix.
				if ( prefix != null && prefix.length( ) > 0 )
				{
					prefix = prefix + "_";
				}
				else
				{
					prefix = "";
				}
				// we need to insert the scripts into the report.
				StringBuilder sb = new StringBuilder( );
				IContent reportElement = reportContent.getRoot( );
				String bookmark = reportElement.getBookmark( );
				// The generated bookmark is stored on the root so the root content and the
				// bookmark passed to the script agree.
				if ( bookmark == null )
				{
					bookmark = createHtmlControlBookmark( );
					reportElement.setBookmark( bookmark );
				}
				String controlCls = prefix + "HTMLControl_" + "Report";
				String controlId = prefix + bookmark;
				createHtmlControl( sb, controlCls, clientScripts, controlId, bookmark, dataObject );
				Map<String, Object> extensions = reportElement.getExtensions( );
				if ( extensions == null )
				{
					extensions = new HashMap<String, Object>( );
					reportElement.setExtensions( extensions );
				}
				extensions.put( HtmlExtension.HTML_CLIENT_SCRIPTS, sb.toString( ) );
			}
		}
	}
	
	private Map<String, Object> getDataObject( IReportContent reportContent )
	{
		Map<String, Object> extensions = reportContent.getExtensions( );
		if ( extensions != null )
		{
			// Unchecked cast: the value is expected to be the map GenerateExtension stores under
			// this key; returns null when there is no extensions map or no entry.
			return (Map<String, Object>)extensions.get( HtmlExtension.HTML_DATA_OBJECTS );
		}
		return null;
	}
	
	private String getClientScript( IReportContent reportContent )
	{
		ReportDesignHandle design = reportContent.getDesign( ).getReportDesign( );
		String clientScripts = design.getStringProperty( "onContentUpdate" );
		// Example: a property of "alert(1)" becomes "this.onContentUpdate = function(viewer){",
		// the script, then "};", defining a method on the control; blank text yields null.
		if ( clientScripts != null )
		{
			clientScripts = clientScripts.trim( );
			if ( clientScripts.length( ) > 0 )
			{
				StringBuilder sb  = new StringBuilder( );
				sb.append( "this." );
				sb.append( "onContentUpdate" ).append( " = function(viewer){ \n" );
				sb.append( clientScripts ).append( "\n};" );
				return sb.toString( );
			}
		}
		return null;		
	}
	
	
	/**
	 * Counts generated bookmarks per RenderExtension instance, so the first is HtmlControl_1 and
	 * the next HtmlControl_2.
	 */
	private int bookmarkId = 0;

	private String createHtmlControlBookmark( )
	{
		return "HtmlControl_" + (++bookmarkId);
	}
	
	public long[][] getVisiblePages() throws EngineException
	{
		return null; 
	}


	/**
	 * Writes a constructor that stores id, bookmark and data object, finds its element by id, and
	 * inlines the client script before calling registerEvents. An instance is created only when
	 * the viewer's HTMLControl type exists in the page, after it becomes the class's prototype.
	 */
	void createHtmlControl(StringBuilder sb, String controlCls, String clientScript, String controlId, String bookmark, 
				Map<String,Object> dataObject )
	{
		// the HTML control 
		sb.append( "function " ).append( controlCls ).append( "(id, bk, dataObject)\n{\n" );
		sb.append( "\tthis.id = id;\n" );
		sb.append( "\tthis.bookmark = bk;\n" );
		sb.append( "\tthis.dataObject = dataObject;\n" );
		sb.append( "\tthis.element = document.getElementById(this.id);\n" );
		sb.append( "\tthis.getViewer = function(){ return actuate.getViewer(this.id); };\n" );
		sb.append( "\tthis.getVariable = function(name){ return this.dataObject[name]; };\n" );
		sb.append( "\n\n" );
		sb.append( clientScript );
		sb.append( "\n\n" );
		sb.append( "\tthis.registerEvents(this, this.element);\n" );
		sb.append( "}\n" );
		sb.append( "if( typeof( actuate ) != \"undefined\" && actuate.viewer && actuate.viewer.HTMLControl ) {\n" );
		sb.append( controlCls ).append( ".prototype = new actuate.viewer.HTMLControl( );\n" );
		sb.append( "new ").append( controlCls ).append( "( " );
		sb.append( "\"").append( controlId).append( "\"," );
		sb.append( "\"").append( bookmark).append( "\"," );
		
		sb.append( JavascriptUtil.createDataObject( dataObject ) );
		sb.append( ");\n");
		sb.append( "}\n" );
	}	

}
