/*
 * Page content that stands in for a real page. It reports itself to visitors as a page, but it has
 * no header, footer, body, watermark or styles. It keeps no page number and does not serialize its
 * fields. Only orientation and page type carry values, and copies go through the copy constructor.
 */
package com.obvivio.birt.report.engine.internal.dashboard.render;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IContentVisitor;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.content.impl.PageContent;
import org.eclipse.birt.report.engine.content.impl.ReportContent;
import org.eclipse.birt.report.engine.ir.MasterPageDesign;

public class DummyPageContent extends PageContent
{
	public DummyPageContent( ReportContent report )
	{
		super( report );
	}

	public DummyPageContent( DummyPageContent content )
	{
		super( content );
	}

	public int getContentType( )
	{
		return IContent.PAGE_CONTENT;
	}

	public Object accept( IContentVisitor visitor, Object value )
			throws BirtException
	{
		return visitor.visitPage( this, value );
	}

	/**
	 * Casts the generating design, so it throws ClassCastException if that object is not a
	 * MasterPageDesign.
	 */
	MasterPageDesign getMasterPage( )
	{
		return (MasterPageDesign) generateBy;
	}

	public String getOrientation( )
	{
		return orientation;
	}

	public String getPageType( )
	{
		return pageType;
	}

	public IImageContent getWaterMark( )
	{
		return null;
	}

	public Collection getHeader( )
	{
		return null;
	}

	public Collection getFooter( )
	{
		return null;
	}

	public IContent getPageHeader( )
	{
		return null;
	}

	public IContent getPageBody( )
	{
		return null;
	}

	public IContent getPageFooter( )
	{
		return null;
	}

	public void setPageType( String pageType )
	{
		this.pageType = pageType;
	}

	public IStyle getContentComputedStyle( )
	{
		return null;
	}

	public IStyle getContentStyle( )
	{
		return null;
	}

	/**
	 * The page number is not stored, and the getter below returns -1 whatever is set here.
	 */
	public void setPageNumber( long pn )
	{
	}

	public long getPageNumber( )
	{
		return -1;
	}

	protected void writeFields( DataOutputStream out ) throws IOException
	{
	}

	/**
	 * Reports that the page need not be saved, and writeFields and readField are empty, so no
	 * field data is written or read here.
	 */
	public boolean needSave( )
	{
		return false;
	}

	protected void readField( int version, int filedId, DataInputStream in,
			ClassLoader loader ) throws IOException
	{
	}

	protected IContent cloneContent( )
	{
		return new DummyPageContent( this );
	}

}
