/*
 * Adds boolean Excel render settings on top of EXCELRenderOption. Each setting is stored under its
 * own string key through setOption and read back with getBooleanOption, which applies a
 * per-setting default when the key is unset.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.EXCELRenderOption;

/**
 * ExcelRenderOption
 * 
 */
public class XlsRenderOption extends EXCELRenderOption {
	public static final String OPTION_ENABLE_PIVOT_TABLE = "excelRenderOption.EnablePivotTable";
	public static final String EXPORT_CHARTS_AS_IMAGES = "excelRenderOption.ExportChartsAsImages";
	public static final String OPTION_AUTO_FIT_PIVOT_TABLE = "excelRenderOption.AutoFitPivotTable";
	public static final String ENABLE_LIVE_FORMULA = "excelRenderOption.EnableLiveFormula";

	/**
	 * 
	 * set enable pivotTable render output
	 * 
	 * @param enablePivotTable
	 */
	public void setEnablePivotTable(boolean enablePivotTable) {
		setOption(OPTION_ENABLE_PIVOT_TABLE, enablePivotTable);
	}

	/**
	 * get enable pivotTable render output
	 * 
	 */
	public boolean getEnablePivotTable() {
		// Defaults to true, so pivot tables are produced unless they are turned off.
		return getBooleanOption(OPTION_ENABLE_PIVOT_TABLE, true);
	}

	public void setExportChartsAsImages(boolean exportChartsAsImages) {
		setOption(EXPORT_CHARTS_AS_IMAGES, exportChartsAsImages);
	}

	public boolean getExportChartsAsImages() {
		// Defaults to false, so charts are exported as images only when requested.
		return getBooleanOption(EXPORT_CHARTS_AS_IMAGES, false);
	}

	public void setEnableLiveFormula(boolean enableLiveFormula) {
		setOption(ENABLE_LIVE_FORMULA, enableLiveFormula);
	}

	public boolean isEnableLiveFormula() {
		// Defaults to true, so live formulas stay on unless they are disabled.
		return getBooleanOption(ENABLE_LIVE_FORMULA, true);
	}
}
