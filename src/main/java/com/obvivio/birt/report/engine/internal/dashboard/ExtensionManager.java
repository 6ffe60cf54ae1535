/*
 * Loads three families of extensions from the platform extension registry once, when the single
 * shared instance is first built, and creates extension objects from them on request. Each family
 * has its own map from the element's "id" attribute to an ExtensionFormatInfo holding the format,
 * the name and the configuration element. Lookup by id is a direct map read, while lookup by
 * format scans the map's values without regard to case. Creation goes through
 * createExtensionObject, so a null argument, an unknown key or a class that cannot be instantiated
 * all give null to the caller.
 */
package com.obvivio.birt.report.engine.internal.dashboard;

import com.obvivio.birt.report.engine.extension.ICubeExtractionExtension;
import com.obvivio.birt.report.engine.extension.IDashboardExtractionExtension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.framework.FrameworkException;
import org.eclipse.birt.core.framework.IConfigurationElement;
import org.eclipse.birt.core.framework.IExtension;
import org.eclipse.birt.core.framework.IExtensionPoint;
import org.eclipse.birt.core.framework.IExtensionRegistry;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.extension.IDataExtractionExtension;

public class ExtensionManager {

	protected static Logger logger = Logger.getLogger(ExtensionManager.class
			.getName());

	private static ExtensionManager instance;

	/**
	 * Synchronized lazy creation, so the first caller pays for reading all three extension points.
	 * The registry is read only at that moment, and extensions added afterwards are not seen.
	 */
	public static synchronized ExtensionManager getInstance() {
		if (instance == null) {
			instance = new ExtensionManager();
		}
		return instance;
	}

	private static final String CUBE_OUTPUTER = "com.obvivio.birt.report.engine.cubeOutput"; //$NON-NLS-1$
	private static final String EXTRACTION = "com.obvivio.birt.report.engine.extraction"; //$NON-NLS-1$
	private static final String DATA_EXTRACTION = "org.eclipse.birt.report.engine.dataExtraction"; //$NON-NLS-1$

	/**
	 * Each map is keyed by the element's "id" attribute and holds ExtensionFormatInfo values, one
	 * map for each extension point read in the constructor.
	 */
	private HashMap cubeOutputers = new HashMap();
	private HashMap extractions = new HashMap();
	private HashMap dataExtractions = new HashMap();

	/**
	 * Each loader fills only its own map, so the order of the three calls does not change any
	 * result.
	 */
	private ExtensionManager() {
		loadCubeOutputers();
		loadDashboardOutputers();
		loadDataExtractions();
	}

	public ICubeExtractionExtension createCubeOutputerById(String extension) {
		if (extension == null) {
			return null;
		}
		// The id is used both as the map key and as the property reported in the warning if the
		// class cannot be created.
		ExtensionFormatInfo info = (ExtensionFormatInfo) cubeOutputers
				.get(extension);
		if (info != null) {
			IConfigurationElement outputer = info
					.getExtension();
			// The cast throws ClassCastException if the configured class does not implement
			// ICubeExtractionExtension.
			return (ICubeExtractionExtension) createExtensionObject(outputer,
					"class", extension);//$NON-NLS-1$
		}
		return null;
	}

	public ICubeExtractionExtension createCubeOutputerByFormat(String format) {
		if (format == null) {
			return null;
		}
		// Format matching ignores case, so a request for "CSV" finds an element declared with
		// format "csv".
		IConfigurationElement outputer = findConfigurationByFormat(
				cubeOutputers, format);
		if (outputer != null) {
			return (ICubeExtractionExtension) createExtensionObject(outputer,
					"class", format);//$NON-NLS-1$
		}
		return null;
	}

	public IDataExtractionExtension createDataExtractionById(String extension) {
		if (extension == null) {
			return null;
		}
		ExtensionFormatInfo info = (ExtensionFormatInfo) dataExtractions
				.get(extension);
		if (info != null) {
			IConfigurationElement outputer = info
					.getExtension();
			return (IDataExtractionExtension) createExtensionObject(outputer,
					"class", extension);//$NON-NLS-1$
		}
		return null;
	}

	public IDataExtractionExtension createDataExtractionByFormat(String format) {
		if (format == null) {
			return null;
		}
		IConfigurationElement outputer = findConfigurationByFormat(
				dataExtractions, format);
		if (outputer != null) {
			return (IDataExtractionExtension) createExtensionObject(outputer,
					"class", format);//$NON-NLS-1$
		}
		return null;
	}

	public IDashboardExtractionExtension createDashboardOutputerById(
			String extension) {
		if (extension == null) {
			return null;
		}
		ExtensionFormatInfo info = (ExtensionFormatInfo) extractions
				.get(extension);
		if (info != null) {
			IConfigurationElement outputer = info
					.getExtension();
			return (IDashboardExtractionExtension) createExtensionObject(outputer,
					"class", extension);//$NON-NLS-1$
		}
		return null;
	}

	public IDashboardExtractionExtension createDashboardOutputerByFormat(String format) {
		if (format == null) {
			return null;
		}
		IConfigurationElement outputer = findConfigurationByFormat(
				extractions, format);
		if (outputer != null) {
			return (IDashboardExtractionExtension) createExtensionObject(outputer,
					"class", format);//$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Returns the configuration element of the first value whose format equals the argument,
	 * ignoring case. If two elements declare the same format, which one wins depends on HashMap
	 * iteration order. An element with no format attribute never matches, because
	 * equalsIgnoreCase(null) is false.
	 */
	private IConfigurationElement findConfigurationByFormat(HashMap outputers,
			String format) {
		Iterator itr = outputers.values().iterator();
		while (itr.hasNext()) {
			ExtensionFormatInfo info = (ExtensionFormatInfo) itr.next();
			if (format.equalsIgnoreCase(info.getFormat())) {
				return info.getExtension();
			}
		}
		return null;
	}

	/**
	 * Instantiates the class named by the given attribute ("class" in every caller). On
	 * FrameworkException it logs a warning with that attribute's value and the id or format that
	 * was asked for, then returns null rather than throwing.
	 */
	private Object createExtensionObject(IConfigurationElement configuration,
			String executable, String property) {
		try {
			return configuration.createExecutableExtension(executable);
		} catch (FrameworkException ex) {
			logger
					.log(Level.WARNING,
							"Can not instantiate class {0} with property {1}.", //$NON-NLS-1$
							new String[] {
									configuration.getAttribute(executable),
									property });
		}
		return null;
	}

	/**
	 * Walks every extension of the dashboard extraction point and every configuration element
	 * inside it, reading the "id", "format" and "name" attributes. A null extension or element
	 * array is skipped.
	 */
	private void loadDashboardOutputers() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint outputPoint = registry.getExtensionPoint(EXTRACTION);
		IExtension[] outputExtensions = outputPoint.getExtensions();
		if (outputExtensions != null) {
			for (int i = 0; i < outputExtensions.length; i++) {
				IExtension outputExtension = outputExtensions[i];
				IConfigurationElement[] outputElements = outputExtension
						.getConfigurationElements();
				if (outputElements != null) {
					for (int j = 0; j < outputElements.length; j++) {
						IConfigurationElement outputElement = outputElements[j];
						String id = outputElement.getAttribute("id"); //$NON-NLS-1$
						String format = outputElement.getAttribute("format"); //$NON-NLS-1$
						String name = outputElement.getAttribute("name"); //$NON-NLS-1$
						ExtensionFormatInfo info = new ExtensionFormatInfo(id,
								format, name, outputElement);
						// HashMap.put means a later element with the same id replaces an earlier
						// one.
						extractions.put(id, info);
					}
				}
			}
		}
	}

	/**
	 * Same walk as loadDashboardOutputers, applied to the cube output point and filling
	 * cubeOutputers.
	 */
	private void loadCubeOutputers() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint outputPoint = registry
				.getExtensionPoint(CUBE_OUTPUTER);
		IExtension[] outputExtensions = outputPoint.getExtensions();
		if (outputExtensions != null) {
			for (int i = 0; i < outputExtensions.length; i++) {
				IExtension outputExtension = outputExtensions[i];
				IConfigurationElement[] outputElements = outputExtension
						.getConfigurationElements();
				if (outputElements != null) {
					for (int j = 0; j < outputElements.length; j++) {
						IConfigurationElement outputElement = outputElements[j];
						String id = outputElement.getAttribute("id"); //$NON-NLS-1$
						String format = outputElement.getAttribute("format"); //$NON-NLS-1$
						String name = outputElement.getAttribute("name"); //$NON-NLS-1$
						ExtensionFormatInfo info = new ExtensionFormatInfo(id,
								format, name, outputElement);
						cubeOutputers.put(id, info);
					}
				}
			}
		}
	}

	/**
	 * Same walk applied to the data extraction point, filling dataExtractions.
	 */
	private void loadDataExtractions() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint outputPoint = registry
				.getExtensionPoint(DATA_EXTRACTION);
		IExtension[] outputExtensions = outputPoint.getExtensions();
		if (outputExtensions != null) {
			for (int i = 0; i < outputExtensions.length; i++) {
				IExtension outputExtension = outputExtensions[i];
				IConfigurationElement[] outputElements = outputExtension
						.getConfigurationElements();
				if (outputElements != null) {
					for (int j = 0; j < outputElements.length; j++) {
						IConfigurationElement outputElement = outputElements[j];
						String id = outputElement.getAttribute("id"); //$NON-NLS-1$
						String format = outputElement.getAttribute("format"); //$NON-NLS-1$
						String name = outputElement.getAttribute("name"); //$NON-NLS-1$
						ExtensionFormatInfo info = new ExtensionFormatInfo(id,
								format, name, outputElement);
						dataExtractions.put(id, info);
					}
				}
			}
		}
	}
}
