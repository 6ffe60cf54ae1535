/*
 * Turns the dashboard of a report design into engine reports, one GadgetReport per gadget whose
 * data view holds a report let. translate stores a gadget name and then walks the tabs. In each
 * tab it visits the gadgets of every section first and the free-form gadgets after them. Matching
 * gadgets reach visitDataViewItem, which builds a fresh report with a default page setup and the
 * translated report let, and appends it to the shared list. getGadgets walks the same tabs in the
 * same order but only collects names, so every name it returns is one translate can build. Tabs
 * that are not ITabHandle are skipped by both walks.
 */
package com.obvivio.birt.report.engine.parser;

import com.obvivio.birt.report.engine.ir.GadgetReport;
import com.obvivio.birt.report.model.api.dashboard.DashboardHandle;
import com.obvivio.birt.report.model.api.dashboard.IAbstractTabHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;
import com.obvivio.birt.report.model.api.dashboard.IDataViewHandle;
import com.obvivio.birt.report.model.api.dashboard.IGadgetContentHandle;
import com.obvivio.birt.report.model.api.dashboard.IGadgetItemHandle;
import com.obvivio.birt.report.model.api.dashboard.ISectionHandle;
import com.obvivio.birt.report.model.api.dashboard.ITabHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.engine.ir.DimensionType;
import org.eclipse.birt.report.engine.ir.MasterPageDesign;
import org.eclipse.birt.report.engine.ir.PageSetupDesign;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.engine.ir.SimpleMasterPageDesign;
import org.eclipse.birt.report.engine.parser.MultiViewEngineIRVisitor;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;

/**
 * <b>Usage Guidelines </b> <code>EngineIRVisitor</code> is used for
 * <code>DashboardParser</code>. It walks through dashboard handle, translating
 * it in to <code>GadgetReport</code>
 * 
 * <p>
 * 
 * 
 */
@SuppressWarnings( {
	"rawtypes", "unchecked"
} )
public class EngineIRVisitor extends MultiViewEngineIRVisitor
{
	
	// Reports built so far, in visit order. Nothing in this class clears it, so a second call on
	// the same visitor appends after the earlier results.
	protected List<GadgetReport> list = new ArrayList<GadgetReport>( );
	// Gadget filter set by translate; while it is null, visitGadgetItem accepts every data-view
	// gadget.
	protected String gadgetName = null;
	
	public EngineIRVisitor( ReportDesignHandle handle )
	{
		super( handle );
	}
	
	/**
	 * translate dashboard to list<GadgetReport>
	 * 
	 * @return list<GadgetReport>
	 */
	public List<GadgetReport> trans( )
	{
		// The dashboard is cast so it can go through the inherited apply; reports added during
		// that walk are returned in list.
		apply( (DesignElementHandle) DashboardHandle.getDashboard( handle ) );
		return list;
	}
	
	/**
	 * get all gadgets in dashboard
	 * 
	 * @return array<name>
	 */
	public String[] getGadgets( )
	{
		// This local list of names shadows the list field, so collecting names leaves the built
		// reports untouched.
		ArrayList<String> list = new ArrayList<String>( );
		IDashboardHandle db = DashboardHandle.getDashboard( handle );
		int count = db.getTabs( ).size( );
		for ( int i = 0; i < count; i++ )
		{
			IAbstractTabHandle aTab = db.getTabByIndex( i );
			// Only ITabHandle tabs are searched for sections and free-form gadgets; other tab
			// kinds contribute no names, as in visitDashboardElement.
			if ( aTab instanceof ITabHandle )
			{
				ITabHandle tab = (ITabHandle) aTab;
				List<ISectionHandle> sections = tab.getSections( );
				for ( int j = 0; j < sections.size( ); j++ )
				{
					ISectionHandle section = sections.get( j );
					List<IGadgetItemHandle> gs = section.getAllGadgets( );
					for ( int k = 0; k < gs.size( ); k++ )
					{
						IGadgetItemHandle gi = gs.get( k );
						IGadgetContentHandle content = gi.getContent( );
						// A gadget is listed only when its content is a data view whose report let
						// is present, the same test visitDataViewItem applies before building a
						// report.
						if ( content instanceof IDataViewHandle )
						{
							ReportItemHandle item = ( (IDataViewHandle) content ).getReportLetHandle( );
							if ( item != null )
							{
								list.add( gi.getName( ) );
							}
						}
					}
				}
				
				// Free-form gadgets come after all section gadgets, the order visitTabElement
				// uses; a tab with section gadget A and free-form gadget B yields A, B.
				List<IGadgetItemHandle> gs = tab.getFreeFormGadgets( );
				for ( int k = 0; k < gs.size( ); k++ )
				{
					IGadgetItemHandle gi = gs.get( k );
					IGadgetContentHandle content = gi.getContent( );
					if ( content instanceof IDataViewHandle )
					{
						ReportItemHandle item = ( (IDataViewHandle) content ).getReportLetHandle( );
						if ( item != null )
						{
							list.add( gi.getName( ) );
						}
					}
				}
				
			}
		}
		return list.toArray( new String[list.size( )] );
		
	}
	
	/**
	 * 
	 * 
	 * @param gadgetName
	 *        gadget name
	 * @return a GadgetReport that corresponded with gadget.
	 */
	public GadgetReport translate( String gadgetName )
	{
		// Read by visitGadgetItem during the walk; null builds a report for every eligible gadget.
		this.gadgetName = gadgetName;
		visitDashboardElement( DashboardHandle.getDashboard( handle ) );
		// When several gadgets match, for example two gadgets sharing this name, each gets a
		// report and the first one visited is returned. An empty list means no gadget with this
		// name holds a report let.
		if ( !list.isEmpty( ) )
		{
			return list.get( 0 );
		}
		throw new IllegalStateException(
				gadgetName + " is not a executable gadget" ); //$NON-NLS-1$
	}
	
	// Gives each gadget report one simple master page: US letter, 8.5 by 11 inches, automatic
	// orientation and 0.25 inch margins on every side.
	protected void createDefaultMasterPage( Report report )
	{
		// Add page setup
		PageSetupDesign pageSetup = new PageSetupDesign( );
		MasterPageDesign masterPage = new SimpleMasterPageDesign( );
		masterPage.setID( generateUniqueID( ) );
		masterPage.setName( "NewSimpleMasterPage" ); //$NON-NLS-1$
		masterPage.setPageType( "us-letter" );
		masterPage.setOrientation( "auto" );
		
		DimensionType width = new DimensionType( 8.5d, "in" );
		DimensionType height = new DimensionType( 11d, "in" );
		masterPage.setPageSize( width, height );
		
		DimensionType top = new DimensionType( 0.25d, "in" );
		DimensionType left = new DimensionType( 0.25d, "in" );
		DimensionType bottom = new DimensionType( 0.25d,
				"in" );
		DimensionType right = new DimensionType( 0.25d, "in" );
		masterPage.setMargin( top, left, bottom, right );
		
		pageSetup.addMasterPage( masterPage );
		// Registers the page under its generated ID so it can be found by instance ID like other
		// report items.
		report.setReportItemInstanceID( masterPage.getID( ), masterPage );
		
		report.setPageSetup( pageSetup );
	}
	
	/**
	 * 
	 * @see org.eclipse.birt.report.engine.parser.MultiViewEngineIRVisitor#visitDashboardElement
	 */
	public void visitDashboardElement( IDashboardHandle obj )
	{
		// Tabs are visited by index in stored order, which fixes the order of reports in list.
		int count = obj.getTabs( ).size( );
		for ( int i = 0; i < count; i++ )
		{
			IAbstractTabHandle aTab = obj.getTabByIndex( i );
			if ( aTab instanceof ITabHandle )
			{
				ITabHandle tab = (ITabHandle) aTab;
				visitTabElement( tab );
			}
		}
	}
	
	/**
	 * 
	 * @see org.eclipse.birt.report.engine.parser.MultiViewEngineIRVisitor#visitDataViewItem
	 */
	public void visitDataViewItem( IDataViewHandle obj )
	{
		// only data views holding a report let are parsed
		ReportItemHandle item = obj.getReportLetHandle( );
		if ( item != null )
		{
			// report and cssEngine are inherited fields, so each eligible gadget replaces both
			// with a fresh report before its report let is translated.
			report = new GadgetReport( );
			cssEngine = report.getCSSEngine( );
			createDefaultMasterPage( report );
			report.setReportDesign( handle );
			
			// parsing report let
			apply( item );
			// currentElement holds the result of apply; if the report let produced nothing, the
			// report is still added to list, just without content.
			if ( currentElement != null )
			{
				report.addContent( (ReportItemDesign) currentElement );
			}
			
			// The cast holds because report was assigned a GadgetReport above.
			list.add( (GadgetReport) report );
		}
	}
	
	/**
	 * @see org.eclipse.birt.report.engine.parser.MultiViewEngineIRVisitor#visitGadgetItem
	 */
	public void visitGadgetItem( IGadgetItemHandle obj )
	{
		IGadgetContentHandle content = obj.getContent( );
		if ( content instanceof IDataViewHandle )
		{
			// The name match uses equals, so it is exact and case-sensitive.
			if ( gadgetName == null || gadgetName.equals( obj.getName( ) ) )
			{
				visitDataViewItem( (IDataViewHandle) content );
			}
		}
	}
	
	/**
	 * @see org.eclipse.birt.report.engine.parser.MultiViewEngineIRVisitor#visitSectionElement
	 */
	public void visitSectionElement( ISectionHandle obj )
	{
		List<IGadgetItemHandle> gs = obj.getAllGadgets( );
		for ( int i = 0; i < gs.size( ); i++ )
		{
			visitGadgetItem( gs.get( i ) );
		}
		
	}
	
	/**
	 * @see org.eclipse.birt.report.engine.parser.MultiViewEngineIRVisitor#visitTabElement
	 */
	public void visitTabElement( ITabHandle obj )
	{
		// Every section's gadgets are visited before the tab's free-form gadgets.
		List<ISectionHandle> sections = obj.getSections( );
		for ( int i = 0; i < sections.size( ); i++ )
		{
			visitSectionElement( sections.get( i ) );
		}
		
		List<IGadgetItemHandle> gs = obj.getFreeFormGadgets( );
		for ( int k = 0; k < gs.size( ); k++ )
		{
			visitGadgetItem( gs.get( k ) );
		}
	}
	
}
