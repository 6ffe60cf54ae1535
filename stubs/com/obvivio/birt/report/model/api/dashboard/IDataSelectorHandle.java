/*
 * Stand-in for the data-selector content of a dashboard gadget in the model extension that no
 * registry serves. The stand-in dashboard holds no data selectors.
 */
package com.obvivio.birt.report.model.api.dashboard;

public interface IDataSelectorHandle extends IGadgetContentHandle
{
}
