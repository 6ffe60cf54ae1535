/*
 * Run-time context that holds the document archive writer. Besides the base exception record, it
 * files each reported exception under the gadget name that is current at the moment of the report,
 * so callers can read errors back per gadget.
 */
package com.obvivio.birt.report.engine.context;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.model.api.DesignElementHandle;

public class ActuateRunContext extends AcAbstractContext {
	/**
	 * Null until setAchiveWriter is called.
	 */
	protected IDocArchiveWriter writer;
	
	// error lists keyed by gadget name.
	protected HashMap<String, ArrayList<BirtException>> gadgetsErrList = new HashMap<String, ArrayList<BirtException>>();
	
	public ActuateRunContext(EngineTask task) {
		super(task);
	}

	public void setAchiveWriter(IDocArchiveWriter writer) {
		this.writer = writer;
	}

	public IDocArchiveWriter getArchiveWriter() {
		return writer;
	}
	
	@Override
	public void addException(DesignElementHandle handle, BirtException ex) {
		// The base handling runs first, then the per-gadget grouping.
		super.addException(handle, ex);
		// add exception to gadgets error list
		this.addExceptionByGadgetName(ex);
	}
	
	/**
	 * get error list by given gadget name
	 * @param name
	 * @return ArrayList of BirtException.
	 */
	public ArrayList<BirtException> getErrListByGadgetName (String name) {
		// Returns null for a name with no recorded errors.
		return gadgetsErrList.get(name);
	}
	
	private void addExceptionByGadgetName(BirtException ex) {
		// Keys by the current gadgetName, which may be null. HashMap accepts a null key, so errors
		// raised with no gadget selected are grouped under null.
		ArrayList<BirtException> errList = gadgetsErrList.get(gadgetName);
		if (errList == null) {
			errList = new ArrayList<BirtException>();
			gadgetsErrList.put(gadgetName, errList);
		}
		errList.add(ex);
	}

}
