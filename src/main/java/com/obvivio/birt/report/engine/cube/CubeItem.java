/*
 * Describes a cube as a result set made of a name, metadata, an optional report item handle and a
 * locale. The result-set accessors delegate to the matching cube accessors. The display name is
 * resolved through ModuleUtil externalization when a handle is present; otherwise the plain cube
 * name is returned.
 */
package com.obvivio.birt.report.engine.cube;

import com.obvivio.birt.report.engine.api.ICubeItem;
import com.obvivio.birt.report.engine.api.ICubeMetaData;
import com.ibm.icu.util.ULocale;

import java.util.Locale;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleUtil;
import org.eclipse.birt.report.model.api.ReportItemHandle;

/**
 * Cube item holding a cube's name and meta data
 */
public class CubeItem implements ICubeItem {

	String name;
	ICubeMetaData metaData;
	ReportItemHandle handle;
	/**
	 * Read only when handle is set, where it is converted with ULocale.forLocale.
	 */
	Locale locale;

	public CubeItem() {
	}

	/**
	 * Constructor
	 * 
	 * @param cubeName
	 * @param metaData
	 */
	public CubeItem(String cubeName, ICubeMetaData metaData) {
		name = cubeName;
		this.metaData = metaData;
	}

	/**
	 * Constructor
	 * 
	 * @param cubeName
	 * @param metaData
	 * @param handle
	 * @param locale
	 */
	public CubeItem(String cubeName, ICubeMetaData metaData,
			ReportItemHandle handle, Locale locale) {
		this.name = cubeName;
		this.metaData = metaData;
		this.handle = handle;
		this.locale = locale;
	}

	public String getResultSetDisplayName() {
		return getCubeDisplayName();
	}

	public String getCubeDisplayName() {
		// With a display name, its key is looked up for the locale, and the display name itself is
		// the fallback.
		if ((handle != null) && (handle.getDisplayName() != null)) {
			return ModuleUtil.getExternalizedValue(handle,
					handle.getDisplayNameKey(), handle.getDisplayName(),
					ULocale.forLocale(locale));
		} else if (handle != null) {
			// Without a display name, the handle's name serves as the lookup key and the cube name
			// as the fallback.
			return ModuleUtil.getExternalizedValue(handle, handle.getName(),
					name, ULocale.forLocale(locale));
		}
		// With no handle the stored name is returned as is, which is null after the no-argument
		// constructor.
		return name;
	}

	public ICubeMetaData getCubeMetaData() {
		return metaData;
	}

	public ICubeMetaData getResultMetaData() {
		return getCubeMetaData();
	}

	public String getResultSetName() {
		return getCubeName();
	}

	public String getCubeName() {
		return name;
	}

	public boolean isCube() {
		return true;
	}

	public DesignElementHandle getHandle() {
		return handle;
	}

}
