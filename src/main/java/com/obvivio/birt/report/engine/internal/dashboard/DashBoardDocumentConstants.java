package com.obvivio.birt.report.engine.internal.dashboard;

import org.eclipse.birt.report.engine.api.impl.ReportDocumentConstants;

/**
 * Stream names of a dashboard document. The document's own core and design streams sit at the
 * archive root; each gadget keeps the report-document streams in a folder named after it.
 */
public interface DashBoardDocumentConstants extends ReportDocumentConstants
{
	/**
	 * First string of the core stream; a document whose core stream starts with anything else is
	 * refused when read.
	 */
	String DASHBOARD_DOCUMENT_TAG = "dashboard"; //$NON-NLS-1$
	/**
	 * Second string of the core stream; reading skips it without checking it.
	 */
	String DASHBOARD_DOCUMENT_VERSION_1 = "Version:1"; //$NON-NLS-1$
}
