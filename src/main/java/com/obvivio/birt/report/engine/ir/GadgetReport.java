package com.obvivio.birt.report.engine.ir;

import org.eclipse.birt.report.engine.ir.Report;

/**
 * <b>Usage Guidelines </b> <code>GadgetReport</code> is a
 * <code>Report</code> built from a gadget inside a dashboard.
 */
public class GadgetReport extends Report {
}
