/*
 * Render-time context that reads gadget output from a DashboardDocument and gets its design from a
 * DashboardRunnable. setDashboardRunnable must come before getGadgetReport or
 * getGadgetInputStream, since both read the design from it. setDashboardDocument must come before
 * getGadgetInputStream. The gadget IR is parsed once and cached in reportIR. The input stream uses
 * the selected gadget name or, when none is set, the first gadget listed in the design.
 */
package com.obvivio.birt.report.engine.context;

import com.obvivio.birt.report.engine.internal.dashboard.DashboardDocument;
import com.obvivio.birt.report.engine.internal.dashboard.DashboardRunnable;
import com.obvivio.birt.report.engine.ir.GadgetReport;
import com.obvivio.birt.report.engine.parser.DashboardParser;

import java.io.IOException;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class GadgetRenderContext extends AcAbstractContext {
	protected DashboardDocument document;
	protected DashboardRunnable dashboard;

	public GadgetRenderContext(EngineTask task) {
		super(task);
	}

	/**
	 * set dashboard document
	 * 
	 * @param document
	 */
	public void setDashboardDocument(DashboardDocument document) {
		this.document = document;
	}

	/**
	 * get dashboard document
	 * 
	 * @return
	 */
	public DashboardDocument getDashboardDocument() {
		return document;
	}

	/**
	 * set dashboard runnable
	 * 
	 * @param runnable
	 */
	public void setDashboardRunnable(DashboardRunnable runnable) {
		// Also registers the runnable with the base context, so the inherited runnable-based
		// parsing works on the same design.
		super.setRunnable(runnable);
		this.dashboard = runnable;
	}

	/**
	 * get dashboard runnable
	 * 
	 * @return
	 */
	public DashboardRunnable getDashboardRunnable() {
		return dashboard;
	}

	/**
	 * get gadget report ir
	 */
	public GadgetReport getGadgetReport() {
		if (reportIR != null) {
			return (GadgetReport) reportIR;
		}
		ReportDesignHandle handle = dashboard.getReport();
		DashboardParser parser = new DashboardParser(this);
		reportIR = parser.parse(handle);
		// Handing the IR to the base setter keeps the base report state in line with the parsed
		// gadget IR.
		super.setReport(reportIR);
		return (GadgetReport) reportIR;
	}

	/**
	 * get gadget input stream
	 * 
	 * @return
	 * @throws IOException
	 */
	public RAInputStream getGadgetInputStream() throws IOException {
		if (gadgetName == null) {
			DashboardParser parser = new DashboardParser(this);
			ReportDesignHandle handle = dashboard.getReport();
			String[] gadgets = parser.getGadgets(handle);
			// When the design lists no gadgets, gadgetName stays null and the document is asked
			// for content under null.
			if (gadgets != null && gadgets.length > 0) {
				// The first gadget becomes the selection and stays set for later calls.
				gadgetName = gadgets[0];
			}
		}
		return document.getGadgetContent(gadgetName);
	}
}
