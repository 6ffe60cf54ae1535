/*
 * Stand-in for a tab of a dashboard in the model extension that no registry serves.
 */
package com.obvivio.birt.report.model.api.dashboard;

public interface IAbstractTabHandle
{
}
