/*
 * Execution context that builds its report IR from the runnable's design with DashboardParser and
 * tracks which gadget is current. The IR is built lazily by getReport, or rebuilt by setGadgetName
 * once a runnable exists, and each build is followed by setupFromReport. Document-writing hooks
 * (original runnable, TOC builder, document writer) return null, and the total page count returns
 * -1.
 */
package com.obvivio.birt.report.engine.context;

import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.birt.report.engine.parser.DashboardParser;

import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentWriter;
import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.engine.toc.TOCBuilder;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public abstract class AcAbstractContext extends ExecutionContext {

	/**
	 * Current gadget; it is null until set and after resetGagetName.
	 */
	protected String gadgetName;

	AcAbstractContext() {
	}

	AcAbstractContext(EngineTask task) {
		super(task);
	}

	public ReportRunnable getOriginalRunnable() {
		return null;
	}

	public TOCBuilder getTOCBuilder() {
		return null;
	}

	public long getTotalPage() {
		return -1;
	}

	@Override
	public ReportDocumentWriter getReportDocWriter() {
		return null;
	}

	/**
	 * set gadget name
	 * 
	 * @param gadgetName
	 */
	public void setGadgetName(String gadgetName) {
		// Null is rejected here, so clearing the name has to go through resetGagetName.
		if (gadgetName == null) {
			throw new NullPointerException("gadget name is null!");
		}
		this.gadgetName = gadgetName;
		// With a runnable present, the IR is reparsed on every name change and replaces any cached
		// one. Without a runnable, getReport parses later.
		if (runnable != null) {
			reportIR = new DashboardParser(this)
					.parse((ReportDesignHandle) runnable.getDesignHandle());
			setupFromReport();
		}
	}

	public void resetGagetName() {
		gadgetName = null;
	}

	public String getGadgetName() {
		return gadgetName;
	}

	@Override
	public Report getReport() {
		// A cached IR is returned without reparsing, so only setGadgetName refreshes it.
		if (reportIR != null) {
			return reportIR;
		}
		if (runnable != null) {
			reportIR = new DashboardParser(this)
					.parse((ReportDesignHandle) runnable.getDesignHandle());
			setupFromReport();
		}
		return reportIR;
	}

	public ActuateReportEngine getReportEngine() {
		// Throws ClassCastException if the engine is not an ActuateReportEngine.
		return (ActuateReportEngine) getEngine();
	}
}
