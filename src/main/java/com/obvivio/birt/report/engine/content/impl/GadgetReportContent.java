/*
 * Report content for a GadgetReport that keeps the ExecutionContext handed to it and presents its
 * output as exactly one page with no table of contents.
 */
package com.obvivio.birt.report.engine.content.impl;

import com.obvivio.birt.report.engine.ir.GadgetReport;
import com.ibm.icu.util.ULocale;

import org.eclipse.birt.report.engine.api.ITOCTree;
import org.eclipse.birt.report.engine.api.TOCNode;
import org.eclipse.birt.report.engine.content.IPageContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.impl.ReportContent;
import org.eclipse.birt.report.engine.executor.ExecutionContext;

public class GadgetReportContent extends ReportContent implements
		IReportContent {
	/**
	 * Null until setExecutionContext is called.
	 */
	protected ExecutionContext executionContext;

	public GadgetReportContent(GadgetReport report) {
		super(report);
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@Override
	public void setExecutionContext(ExecutionContext context) {
		executionContext = context;
	}

	public IPageContent getPageContent(long pageNumber) {
		// Single pages cannot be fetched from this content, so any call fails.
		throw new UnsupportedOperationException();
	}

	public TOCNode getTOC() {
		// No TOC is built, so both TOC getters return null.
		return null;
	}

	public ITOCTree getTOCTree(String format, ULocale locale) {
		return null;
	}

	public long getTotalPage() {
		// Fixed at one page whatever the content holds.
		return 1;
	}
}
