/*
 * Stand-in for the query visitor of the data-engine extension that no registry serves, which the
 * data context holds for the data engine's query planning.
 */
package com.obvivio.birt.data.api.queryplan;

public interface IQueryVisitor
{
}
