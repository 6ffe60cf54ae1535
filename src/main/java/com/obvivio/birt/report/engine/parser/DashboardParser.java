package com.obvivio.birt.report.engine.parser;

import com.obvivio.birt.report.engine.context.AcAbstractContext;
import com.obvivio.birt.report.engine.ir.GadgetReport;

import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * <b>Usage Guidelines </b> <code>DashboardParser</code> parses the dashboard
 * of a design and generates the <code>GadgetReport</code> inside.
 * <p>
 * 
 * @see GadgetReport
 * 
 */
public class DashboardParser
{
	
	protected AcAbstractContext context;
	
	/**
	 * 
	 * @param context
	 *        parsing context
	 */
	public DashboardParser(AcAbstractContext context)
	{
		this.context = context;
	}
	
	/**
	 * 
	 * @param design
	 *        will be parsed
	 * @return a `GadgetReport`
	 */
	public GadgetReport parse(ReportDesignHandle design)
	{
		assert design != null;
		// A new visitor for each call, so every parse starts with an empty report list.
		EngineIRVisitor visitor = new EngineIRVisitor(design);
		// Only the gadget named by the context is translated. A name that matches no data view
		// with a report let makes translate throw IllegalStateException.
		GadgetReport report = visitor.translate(context.getGadgetName());
		
		report.setVersion("2.6.1");
		return report;
	}
	
	/**
	 * 
	 * @param design
	 *        designHandle
	 * @return gadget name array
	 */
	public String[] getGadgets(ReportDesignHandle design)
	{
		EngineIRVisitor visitor = new EngineIRVisitor(design);
		return visitor.getGadgets();
	}
	
}
