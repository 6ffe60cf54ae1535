/*
 * Extracts cube data from a saved report document and passes it to a cube output extension.
 * getReady runs once per task: it loads the report IR, parameters and variables from the document,
 * indexes every cube query by id and name, and reads the document's stored result-set relations to
 * build the list of exportable crosstabs. extract() first tries to query a design cube or linked
 * data model of the requested name through its own data session. If none matches, it replays the
 * stored query plan of a named crosstab or a selected instance: each query is cloned, the first
 * cube query may be cut down to the selected groups, caller filters and sorts are appended, and
 * the plan runs against the stored results. The many maps tie queries, query ids, result-set ids,
 * names and metadata together, so the setters must be called before extract or getCubes.
 */
package com.obvivio.birt.report.engine.task;

import com.obvivio.birt.report.engine.api.CubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;
import com.obvivio.birt.report.engine.api.ICubeExtractionTask;
import com.obvivio.birt.report.engine.api.ICubeItem;
import com.obvivio.birt.report.engine.api.ICubeMetaData;
import com.obvivio.birt.report.engine.api.ICubeQueryBuilder;
import com.obvivio.birt.report.engine.api.IQueryBuilderFactory;
import com.obvivio.birt.report.engine.api.QueryBuilderFactory;
import com.obvivio.birt.report.engine.cube.CubeItem;
import com.obvivio.birt.report.engine.cube.CubeMetaData;
import com.obvivio.birt.report.engine.extension.ICubeExtractionExtension;
import com.obvivio.birt.report.engine.i18n.Messages;
import com.obvivio.birt.report.engine.internal.ActuateDataEngineFactory;
import com.obvivio.birt.report.engine.internal.dashboard.ExtensionManager;
import com.obvivio.birt.report.model.api.DataMartCubeHandle;
import com.obvivio.birt.report.model.api.DataMartDataSourceHandle;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.DataMartLinkedDataModelHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelDataSetHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ParameterAttribute;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBasePreparedQuery;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeElementFactory;
import org.eclipse.birt.data.engine.olap.api.query.ICubeOperation;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeSortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ISubCubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderContext;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.IInternalReportDocument;
import org.eclipse.birt.report.engine.api.impl.QueryTask;
import org.eclipse.birt.report.engine.api.impl.QueryUtil;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentReader;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.IDataEngine;
import org.eclipse.birt.report.engine.data.dte.CubeResultSet;
import org.eclipse.birt.report.engine.data.dte.DteMetaInfoIOUtil;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

/*
 * The class is a task implementation for Cube extraction.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CubeExtractionTask extends EngineTask implements ICubeExtractionTask {
	// Option key read by extract(IExtractionOption); a String[] value under this key replaces the
	// selected groups before extraction.
	private static final String SELECTED_COLUMNS = "SelectedColumns";

	// Passed unchanged to every CubeExtractionResultSet this task builds; it stays -1 unless
	// setMaxRows is called.
	int maxRows = -1; // max rows to extract

	IReportDocument document; // report document

	Report report; // report ir for extraction
	String bookmark; // booked marked selected
	InstanceID iid; // the selected element
	// Set only at the end of getReady, so document loading and cube listing happen once. An
	// exception before that point leaves it false, and the next call starts over.
	boolean prepared;
	// Caller filters. setupFilterAndSort appends them to the first cube query of a plan and then
	// clears the field, so they apply to a single plan-based extraction. The query builder in
	// extractByCubeName also receives them, but that path does not clear them.
	IFilterDefinition filters[];
	ISortDefinition sorts[];
	// Filled in getReady from the document's result-set relations and read while a plan executes,
	// to find the stored result set for each query.
	RSInfoManager infoManager = new RSInfoManager();
	// Name of a crosstab result set or design cube to extract; selectCube sets it to null when it
	// is given an instance id instead.
	String cube;

	// A non-empty array makes updatePlanByClone reshape the first cube query. The array is also
	// handed to the query builder and to every result set and metadata object.
	String[] selectedGroups;
	// Clone of the report's query-to-id map made in prepareCubes; its keys are the original,
	// uncloned queries.
	HashMap query2id;
	// Maps the clones made by updatePlanByClone to the ids of the queries they copy, so lookups
	// still succeed after the plan's queries are replaced.
	HashMap clonedQuery2ID = new HashMap();
	// These three maps hold only cube queries, as filtered in prepareCubes, and are keyed both
	// ways between query and query id.
	HashMap queryId2NameMapping = new HashMap();
	HashMap queryId2QueryMapping = new HashMap();
	HashMap query2QueryIdMapping = new HashMap();
	// CubeItems for crosstabs with columns that allow export, built in getReady. getCubes returns
	// this list, and extraction falls back to its first entry.
	ArrayList cubeList = new ArrayList(); // cube list
	// Result-set name, such as "Crosstab1" or "Crosstab1_1", to stored result-set id.
	HashMap cubeName2IdMapping = new HashMap();
	// Result-set id to query id. Together with the map above, it lets a crosstab name reach its
	// cube query.
	HashMap cubeId2queryIdMapping = new HashMap();
	// Query id to CubeMetaData, built lazily in getReady at most once per query id.
	HashMap queryId2CubeMetaData = new HashMap();

	private IQueryBuilderFactory queryBuilderFactory;
	private DataRequestSession dteSession;
	// Chosen by extractByCubeName and read only when the data session is first created, so a
	// session opened earlier keeps its original mode.
	private int sessionMode = -1;

	// Caller-supplied cube query. Its name selects the cube, and it is run as given instead of a
	// query built from groups, filters and sorts.
	private ICubeQueryDefinition query;
	// Qualified "dimension.level" name; setupMirrorStartingLevel adds a mirror definition at this
	// level on each copied edge.
	private String mirrorStartingLevel;

	/**
	 * Constructor
	 * 
	 * @param engine
	 *            The engine to perform the Cube extraction.
	 * 
	 */
	public CubeExtractionTask(IReportEngine engine, int taskType) {
		// The engine must be a ReportEngine instance, or this cast fails.
		super((ReportEngine) engine, taskType);
	}

	/**
	 * Sets the maximum number of rows to return.
	 * 
	 * @param maxRows
	 *            the maximum number of rows to return
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * Extracts CubeResultSet data
	 * 
	 * @return CubeResultSet data extracted
	 */
	public ICubeExtractionResultSet extract() throws BirtException {
		ICubeExtractionResultSet res = null;
		// Loads the document and builds the cube maps on the first call only.
		getReady();

		// The direct cube route is tried first. It returns null when no design cube or linked data
		// model has the name, and the crosstab lookup below then runs.
		if (cube != null || query != null) {
			res = extractByCubeName();
			if (res != null) {
				return res;
			}
		}

		// Clones from an earlier extraction would otherwise stay mapped and grow the map on every
		// call.
		clonedQuery2ID.clear();

		if (cube != null) {
			res = doExtractionByXTabName(cube);
		} else {
			// A selected bookmark takes priority over the instance id set on the task.
			InstanceID iid = this.iid;
			if (bookmark != null) {
				iid = document.getBookmarkInstance(bookmark);
			}
			assert iid != null;
			res = doExtractionByInstanceID(iid);
			// When the instance's plan does not start with a cube query, the first exportable
			// crosstab is extracted instead.
			if (res == null && !cubeList.isEmpty()) {
				ICubeItem resultItem = (ICubeItem) cubeList.get(0);
				res = doExtractionByXTabName(resultItem.getResultSetName());
			}
		}
		return res;
	}

	// Checks design cubes first and then linked data models for a name equal to the caller query's
	// name or to cube. The first match is queried at once; null means nothing matched. Each
	// data-mart cube or model visited up to the match must have a loadable data mart, even if it
	// is not the target, or an EngineException is thrown.
	private ICubeExtractionResultSet extractByCubeName() throws BirtException, EngineException, AdapterException,
			DataException {
		String targetCube = query != null ? query.getName() : cube;
		// The sessionMode > 0 tests below act as the match flag, so a mode left from a previous
		// call must not count as a match.
		sessionMode = -1;
		ModuleHandle moduleHandle = document.getReportDesign();
		SlotHandle cubes = moduleHandle.getCubes();
		for (int i = 0; i < cubes.getCount(); i++) {
			CubeHandle cubeHandle = (CubeHandle) cubes.get(i);
			String cubeName = cubeHandle.getName();
			// Look up the cubes of the design.
			if (cubeHandle instanceof DataMartCubeHandle) {
				DataMartCubeHandle dataMartCubeHandle = (DataMartCubeHandle) cubeHandle;
				DataMartDataSourceHandle source = (DataMartDataSourceHandle) dataMartCubeHandle.getDataSource();
				DataMartHandle dataMart = source.getDataMart();
				if (dataMart == null) {
					throw new EngineException(Messages.getString(Messages.CAN_NOT_LOAD_DATAMART_DESIGN_WITH_URL,
							source.getDataMartURL()));
				}
			}
			if (targetCube.equals(cubeName)) {
				// Presentation mode when the document stores this cube, direct presentation
				// otherwise.
				sessionMode = checkCubeStream(targetCube);
			}
			if (sessionMode > 0) {
				ICubeQueryDefinition newQuery = null;
				// A caller query wins; otherwise a query is built from this cube with the selected
				// groups, filters and sorts.
				if (query != null) {
					newQuery = query;
				} else {
					ICubeQueryBuilder qb = getQueryBuilderFactory().createCubeQueryBuilder(cubeHandle);
					qb.setSelectColumns(selectedGroups);
					qb.setFilters(filters);
					qb.setSorts(sorts);
					newQuery = qb.build();
				}
				return fetchCubeData(cubeHandle, newQuery);
			}
		}

		// Look up the linked data models.
		PropertyHandle linkedDataModels = LinkedDataModelHandle.getLinkedDataModels(moduleHandle);
		for (int i = 0; i < linkedDataModels.getContentCount(); i++) {
			LinkedDataModelHandle linkedDataModel = (LinkedDataModelHandle) linkedDataModels.get(i);
			String linkedDataModelName = linkedDataModel.getName();
			if (linkedDataModel instanceof DataMartLinkedDataModelHandle) {
				DataMartLinkedDataModelHandle dataMartLinkedDataModel = (DataMartLinkedDataModelHandle) linkedDataModel;
				DataMartDataSourceHandle source = (DataMartDataSourceHandle) dataMartLinkedDataModel.getDataSource();
				DataMartHandle dataMart = source.getDataMart();
				if (dataMart == null) {
					throw new EngineException(Messages.getString(Messages.CAN_NOT_LOAD_DATAMART_DESIGN_WITH_URL,
							source.getDataMartURL()));
				}
			}
			if (targetCube.equals(linkedDataModelName)) {
				// Linked data models are always read in direct presentation mode.
				sessionMode = DataSessionContext.MODE_DIRECT_PRESENTATION;
			}
			if (sessionMode > 0) {
				// Wraps the model as a cube handle so the same builder and fetch code serve both
				// cubes and models.
				CubeHandle cubeHandle = LinkedDataModelCubeHandle.create(linkedDataModel);

				ICubeQueryDefinition newQuery = null;
				if (query != null) {
					newQuery = query;
				} else {
					ICubeQueryBuilder qb = getQueryBuilderFactory().createCubeQueryBuilder(cubeHandle);
					qb.setSelectColumns(selectedGroups);
					qb.setFilters(filters);
					qb.setSorts(sorts);
					newQuery = qb.build();
				}
				return fetchCubeData(cubeHandle, newQuery);
			}
		}

		return null;
	}

	// presentation mode when the cube is stored in the document, direct presentation otherwise
	private int checkCubeStream(String cubeName) {
		// For example, cube "Sales" is looked up as the archive stream "/olap/cube_Sales".
		boolean found = document.getArchive().exists("/olap/cube_" + cubeName);

		if (found) {
			return DataSessionContext.MODE_PRESENTATION;
		} else {
			return DataSessionContext.MODE_DIRECT_PRESENTATION;
		}
	}

	/**
	 * Gets query builder factory
	 * 
	 * @return query builder factory
	 * @throws BirtException
	 */
	protected IQueryBuilderFactory getQueryBuilderFactory() throws BirtException {
		// Created lazily and kept for the life of the task.
		if (queryBuilderFactory == null) {
			queryBuilderFactory = QueryBuilderFactory.getInstance();
		}
		return queryBuilderFactory;
	}

	private ICubeExtractionResultSet fetchCubeData(CubeHandle cubeHandle, ICubeQueryDefinition query)
			throws BirtException, AdapterException, DataException {
		// The session is created on first use with the current sessionMode, so the first matched
		// cube fixes the mode for the whole task.
		DataRequestSession session = getDataRequestSession();

		// A linked data model is defined through a data set adapted from the model; every other
		// cube handle is defined to the session as a cube.
		if (cubeHandle instanceof LinkedDataModelCubeHandle) {
			LinkedDataModelHandle linkedDataModel = ((LinkedDataModelCubeHandle) cubeHandle).getLinkedDataModel();
			DataSetHandle dataSet = LinkedDataModelDataSetHandle.create(linkedDataModel);
			session.defineDataSet(session.getModelAdaptor().adaptDataSet(dataSet));
		} else {
			session.defineCube(cubeHandle);
		}

		IBasePreparedQuery preparedQuery = session.prepare(query);
		ICubeQueryResults dteResult = (ICubeQueryResults) session.execute(preparedQuery, null,
				executionContext.getScriptContext());

		// The metadata here is built from the query alone, without a report item handle, unlike
		// the metadata built in getReady.
		return new CubeExtractionResultSet(dteResult.getCubeCursor(), query, new CubeMetaData(query), selectedGroups,
				maxRows, cubeHandle);
	}

	/*
	 * Gets the DataSession used for data access
	 */
	protected DataRequestSession getDataRequestSession() throws BirtException {
		// Builds the session once. It binds the document, its runnable and design, the script
		// context, class loader, archive reader, app context, locale, time zone and engine temp
		// directory.
		if (dteSession == null) {
			executionContext.setReportDocument(document);
			executionContext.setRunnable(document.getReportRunnable());
			DataSessionContext dteSessionContext = new DataSessionContext(sessionMode, document.getReportDesign(),
					executionContext.getScriptContext(), executionContext.getApplicationClassLoader());
			dteSessionContext.setDocumentReader(document.getArchive());
			// Called on the execution context before the session is created from the context.
			ActuateDataEngineFactory.setupDataContext(executionContext);
			/*
			 * Uses the application context of the execution context as the
			 * data session context application context.
			 */
			dteSessionContext.setAppContext(executionContext.getAppContext());
			DataEngineContext dteEngineContext = dteSessionContext.getDataEngineContext();
			dteEngineContext.setLocale(executionContext.getLocale());
			dteEngineContext.setTimeZone(executionContext.getTimeZone());
			dteEngineContext.setTmpdir(engine.getConfig().getTempDir());
			dteSession = DataRequestSession.newSession(dteSessionContext);
		}
		return dteSession;
	}

	// Same session as getDataRequestSession, with any BirtException wrapped in an EngineException
	// for the public signature.
	public DataRequestSession getDataSession() throws EngineException {
		try {
			return getDataRequestSession();
		} catch (BirtException e) {
			throw new EngineException(e);
		}
	}

	/*
	 * Closes DataRequestSession
	 */
	protected void closeDataRequestSession() {
		if (dteSession != null) {
			dteSession.shutdown();
			// Cleared so a later request builds a new session instead of reusing the one that was
			// shut down.
			dteSession = null;
		}
	}

	// Follows name to result-set id, then to query id, then to the original query, and returns
	// null if any link is missing. The query runs as a one-task plan, and its results id is set to
	// the stored result-set id so the engine reads the stored results.
	private ICubeExtractionResultSet doExtractionByXTabName(String name) throws BirtException {
		String cubeId = (String) cubeName2IdMapping.get(name);
		if (cubeId == null) {
			return null;
		}
		String queryId = (String) cubeId2queryIdMapping.get(cubeId);

		ICubeQueryDefinition query;

		query = getQuery(queryId);
		if (query == null) {
			return null;
		}

		QueryTask task = new QueryTask(query, null, -1, null);
		ArrayList plan = new ArrayList();
		plan.add(task);
		updatePlanByClone(plan);
		setupFilterAndSort(plan);
		// The query is read back from the task because updatePlanByClone replaced it with a clone;
		// setting the id on the original would not reach the executed query.
		query = (ICubeQueryDefinition) task.getQuery();
		query.setQueryResultsID(cubeId);
		return executePlan(plan);
	}

	// A plan is usable only if it is non-empty and its first task holds a cube or sub-cube query,
	// both IBaseCubeQueryDefinition.
	private boolean isSatisfied(List<QueryTask> plan) {
		if ((plan == null) || (plan.size() == 0)) {
			return false;
		}
		IDataQueryDefinition query;

		query = plan.get(0).getQuery();

		if (query instanceof IBaseCubeQueryDefinition) {
			return true;
		}
		return false;
	}

	// Plan entry 0 is the query of the selected element, and later entries are its enclosing
	// queries. This is why subqueries take their parent from index + 1 and sub-cube metadata comes
	// from a later cube query.
	private ICubeExtractionResultSet doExtractionByInstanceID(InstanceID iid) throws BirtException {
		List plan = QueryUtil.createPlan(report, iid);
		if (!isSatisfied(plan)) {
			return null;
		}
		updatePlanByClone(plan);
		setupFilterAndSort(plan);
		return executePlan(plan);
	}

	// The original query map is tried first, then the clone map; the query id is then combined
	// with parent and raw id in infoManager to give the stored result-set id.
	private String getQueryResultsID(String parent, String rawId, IDataQueryDefinition query) {
		String queryId = (String) query2id.get(query);
		if (queryId == null) {
			queryId = (String) clonedQuery2ID.get(query);
		}
		return infoManager.getResultSetID(parent, rawId, queryId);
	}

	private ICubeExtractionResultSet executePlan(List plan) throws BirtException {
		if ((plan == null) || (plan.size() == 0)) {
			return null;
		}

		// Runs the plan from index 0. The callback resolves each query to its stored result-set id
		// through getQueryResultsID.
		IBaseResultSet parent = QueryUtil.executePlan(plan, 0, executionContext,
				new QueryUtil.IResultSetIDProvider() {
					public String getResultsID(String parent, String rawId, IDataQueryDefinition query) {
						return getQueryResultsID(parent, rawId, query);
					}
				});

		// The assert is active only with assertions enabled; otherwise a non-cube result fails at
		// the cast below.
		assert parent instanceof CubeResultSet;

		CubeResultSet tmpParent = (CubeResultSet) parent;

		ICubeQueryResults results = (ICubeQueryResults) tmpParent.getQueryResults();
		IBaseCubeQueryDefinition query = tmpParent.getCubeQuery();
		ICubeMetaData metaData = null;

		// A sub-cube query has no metadata of its own, so the first enclosing cube query in the
		// plan supplies it, restricted to the selected groups.
		if (query instanceof ISubCubeQueryDefinition) {
			for (int index = 1; index < plan.size(); index++) {
				IDataQueryDefinition baseQuery = ((QueryTask) plan.get(index)).getQuery();

				if (baseQuery instanceof ICubeQueryDefinition) {
					metaData = new CubeMetaData((ICubeQueryDefinition) baseQuery, selectedGroups);
					break;
				}
			}
		}

		if (metaData == null) {
			// Looks up metadata for the executed query or its source; the result may still be null
			// if the query has no recorded id.
			metaData = getMetaData(query);
		}
		DesignElementHandle cubeHandle = null;

		// The handle comes from the crosstab named by cube, else from the selected instance's item
		// design, else from the first exportable crosstab.
		if (cube != null) {
			for (int i = 0; i < cubeList.size(); i++) {
				if (cube.equals(((CubeItem) cubeList.get(i)).getResultSetName())) {
					cubeHandle = ((CubeItem) cubeList.get(i)).getHandle();
					break;
				}
			}
		} else {
			InstanceID iid = this.iid;
			if (bookmark != null) {
				iid = document.getBookmarkInstance(bookmark);
			}
			assert iid != null;
			long id = iid.getComponentID();
			ReportItemDesign design = (ReportItemDesign) report.getReportItemByID(id);
			if (design != null) {
				cubeHandle = design.getHandle();
			} else if (!cubeList.isEmpty()) {
				CubeItem resultItem = (CubeItem) cubeList.get(0);
				cubeHandle = resultItem.getHandle();
			}
		}
		return new CubeExtractionResultSet(results.getCubeCursor(), query, metaData, selectedGroups, maxRows,
				cubeHandle);
	}

	// The original query map is tried first, then the clone map. The result is null if neither has
	// the query or no metadata was built for its id.
	private ICubeMetaData getMetaData(IBaseCubeQueryDefinition query) {
		String queryId = (String) query2QueryIdMapping.get(query);
		if (queryId == null) {
			queryId = (String) clonedQuery2ID.get(query);
		}
		if (queryId != null) {
			return (ICubeMetaData) queryId2CubeMetaData.get(queryId);
		}
		return null;
	}

	// this relies on that we will update the cloned query after planing
	// the length of two plan is same.
	private void updateQuery2ID(Object oldQuery, Object newQuery) {
		// Does nothing when the old query has no report id, for example when it is already a
		// clone.
		Object id = query2id.get(oldQuery);

		if (id != null) {
			clonedQuery2ID.put(newQuery, id);
		}
	}

	// Index of the first ICubeQueryDefinition in the plan, or -1 if there is none, so at most one
	// query in a plan is reshaped.
	private int getToShape(List plan) {
		for (int index = 0; index < plan.size(); index++) {
			QueryTask task = (QueryTask) plan.get(index);
			IDataQueryDefinition query = task.getQuery();

			if (query instanceof ICubeQueryDefinition) {
				return index;
			}
		}
		return -1;
	}

	// Builds a reduced clone. Edges are copied whole, but bindings are limited to those used by
	// filters, sorts, cube operations, selected groups and edge levels, plus every binding those
	// reference transitively.
	private void shapeQuery(ICubeQueryDefinition tmpNewQuery, ICubeQueryDefinition tmpOldQuery) throws BirtException {
		int[] edgeTypes = { ICubeQueryDefinition.COLUMN_EDGE, ICubeQueryDefinition.PAGE_EDGE, ICubeQueryDefinition.ROW_EDGE };
		// copy edge definition from src query to edge definition
		for (int type : edgeTypes) {
			IEdgeDefinition edgeDef = tmpOldQuery.getEdge(type);

			if (edgeDef != null) {
				IEdgeDefinition newEdge = tmpNewQuery.createEdge(type);

				newEdge.getDimensions().addAll(edgeDef.getDimensions());
				setupMirrorStartingLevel(newEdge);
			}
		}

		// Set new bindings
		Set usedBindings = getUsedBindings(tmpOldQuery);
		Set referencedBindingNames = new HashSet();
		List measures = new ArrayList();
		// Map containing all the bindings of the cube
		Map bindingMap = new HashMap();
		List oldBindings = tmpOldQuery.getBindings();
		// First pass to get map of all bindings
		for (Object obj : oldBindings) {
			IBinding binding = (IBinding) obj;
			bindingMap.put(binding.getBindingName(), binding);
		}
		// Second pass to add bindings
		for (Object obj : oldBindings) {
			IBinding binding = (IBinding) obj;
			try {
				if (usedBindings.contains(binding.getBindingName())) {
					// Measure bindings can only be added later, after the
					// dimensions are added.
					// Compute measures directly on cube dimensions, so we will
					// skip them here and delay
					// add them later after we set their aggregateOn
					// expressions.
					if (binding.getAggregatOns() != null && binding.getAggregatOns().size() > 0) {
						// Deferred to the third loop, where they are rebuilt after all
						// non-aggregate bindings are in place.
						measures.add(binding);
					} else {
						// Find all the bindings referenced in the binding
						// expression of new query.
						findReferencedBindingNames(binding, bindingMap, referencedBindingNames);
						tmpNewQuery.addBinding(binding);
					}
				}
			} catch (BirtException ex) {
				// Duplicate binding or binding non-exist
			}
		}
		// Add measure bindings
		for (IBinding binding : (List<IBinding>) measures) {
			try {
				// A fresh Binding copies the name, function, type, display name, export flag,
				// expression, filter, time function, arguments and aggregate-on list of the old
				// one.
				IBinding newBinding = new Binding(binding.getBindingName());

				newBinding.setAggrFunction(binding.getAggrFunction());
				newBinding.setDataType(binding.getDataType());
				newBinding.setDisplayName(binding.getDisplayName());
				newBinding.setExportable(binding.exportable());
				newBinding.setExpression(binding.getExpression());
				// Find all the bindings referenced in the binding expression of
				// new query.
				findReferencedBindingNames(newBinding, bindingMap, referencedBindingNames);
				newBinding.setFilter(binding.getFilter());
				newBinding.setTimeFunction(binding.getTimeFunction());
				newBinding.getArguments().addAll(binding.getArguments());
				List aggregates = binding.getAggregatOns();
				for (Object obj2 : aggregates) {
					String aggregateName = (String) obj2;
					newBinding.addAggregateOn(aggregateName);
				}

				tmpNewQuery.addBinding(newBinding);
			} catch (BirtException ex) {
			}
		}
		// referencedBindingNames not includes existing binding names of
		// newQuery
		List newBindings = tmpNewQuery.getBindings();
		Set existBindingNames = new HashSet();
		for (Iterator i = newBindings.iterator(); i.hasNext();) {
			IBinding binding = (IBinding) i.next();
			existBindingNames.add(binding.getBindingName());
		}
		// Add referenced bindings to newQuery
		for (String name : (Set<String>) referencedBindingNames) {
			if (!existBindingNames.contains(name)) {
				IBinding binding = (IBinding) bindingMap.get(name);
				// Names that match no binding in the old query are skipped.
				if (binding != null)
					tmpNewQuery.addBinding(binding);
			}
		}
	}

	/**
	 * @param binding
	 * @param bindingMap
	 * @param referencedBindingNames
	 * @throws BirtException
	 */
	private void findReferencedBindingNames(IBinding binding, Map bindingMap, Set referencedBindingNames)
			throws BirtException {
		// Depth first: each referenced binding is followed before its name is recorded. For
		// example, if "total" is row["a"] + row["b"] and "a" is row["c"], the set gains c, a and
		// b.
		List<IColumnBinding> columnBindings = getReferencedBindings(binding.getExpression());
		for (IColumnBinding cb : columnBindings) {
			String colName = cb.getResultSetColumnName();
			IBinding colBinding = (IBinding) bindingMap.get(colName);
			if (colBinding != null)
				findReferencedBindingNames(colBinding, bindingMap, referencedBindingNames);
			referencedBindingNames.add(colName);
		}
	}

	// Does nothing when no mirror level is set. The name compared is "dimension.level", e.g.
	// dimension Time and level Year give "Time.Year". Only the first match gets a mirror definition.
	private void setupMirrorStartingLevel(IEdgeDefinition edge) {
		if (mirrorStartingLevel != null) {
			List<IDimensionDefinition> dimensions = edge.getDimensions();
			StringBuffer buf = new StringBuffer();
			for (IDimensionDefinition dim : dimensions) {
				buf.setLength(0);
				buf.append(dim.getName());
				int dimEnd = buf.length();
				List<IHierarchyDefinition> hiers = dim.getHierarchy();
				for (IHierarchyDefinition h : hiers) {
					List<ILevelDefinition> levels = h.getLevels();
					for (ILevelDefinition level : levels) {
						buf.setLength(dimEnd);
						buf.append('.').append(level.getName());
						String levelName = buf.toString();
						if (levelName.equals(mirrorStartingLevel)) {
							edge.creatMirrorDefinition(level, true);
							return;
						}
					}
				}
			}
		}
	}

	// Gathers names from the old query's filters, the caller filters, the old sorts, the caller
	// sorts, cube-operation bindings and selected groups. It also adds the level name of every
	// edge level.
	private Set getUsedBindings(ICubeQueryDefinition tmpOldQuery) throws BirtException {
		Set usedBindings = new HashSet();
		List filterList = tmpOldQuery.getFilters();
		for (Iterator itr = filterList.iterator(); itr.hasNext();) {
			IFilterDefinition filter = (IFilterDefinition) itr.next();
			addUsedBindings(usedBindings, filter.getExpression());
		}
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				addUsedBindings(usedBindings, filters[i].getExpression());
			}
		}

		List sortList = tmpOldQuery.getSorts();
		for (Iterator itr = sortList.iterator(); itr.hasNext();) {
			ICubeSortDefinition sortDefn = (ICubeSortDefinition) itr.next();
			addUsedBindings(usedBindings, sortDefn.getExpression());
		}
		if (sorts != null) {
			for (int i = 0; i < sorts.length; i++) {
				if (sorts[i].getExpression() != null) {
					addUsedBindings(usedBindings, sorts[i].getExpression());
				} else if (sorts[i].getColumn() != null) {
					usedBindings.add(sorts[i].getColumn());
				}
			}
		}
		ICubeOperation[] operations = tmpOldQuery.getCubeOperations();
		if (operations != null) {
			for (int i = 0; i < operations.length; i++) {
				IBinding[] bindings = operations[i].getNewBindings();
				for (IBinding b : bindings) {
					addUsedBindings(usedBindings, b.getExpression());
				}

			}
		}
		for (String name : selectedGroups) {
			// Each group name is added as is, and a binding whose name or display name equals it
			// also adds the names its expression references. A null entry is added to the set but
			// matches no binding.
			usedBindings.add(name);
			List<IBinding> bindings = tmpOldQuery.getBindings();
			for (IBinding b : bindings) {
				if (name == null) {
					continue;
				}
				if (name.equals(b.getBindingName()) || name.equals(b.getDisplayName())) {
					addUsedBindings(usedBindings, b.getExpression());
				}
			}
		}
		int[] edgeTypes = { ICubeQueryDefinition.COLUMN_EDGE, ICubeQueryDefinition.PAGE_EDGE, ICubeQueryDefinition.ROW_EDGE };
		for (int type : edgeTypes) {
			IEdgeDefinition edgeDef = tmpOldQuery.getEdge(type);

			if (edgeDef != null) {
				List<IDimensionDefinition> dimensions = edgeDef.getDimensions();
				if (dimensions != null) {
					for (IDimensionDefinition dimension : dimensions) {
						List<IHierarchyDefinition> hierarchies = dimension.getHierarchy();
						if (hierarchies != null) {
							for (IHierarchyDefinition hierarchy : hierarchies) {
								List<ILevelDefinition> levels = hierarchy.getLevels();
								if (levels != null) {
									for (ILevelDefinition level : levels) {
										// Level names are added so bindings named after edge
										// levels survive the reshaping.
										usedBindings.add(level.getName());
									}
								}
							}
						}
					}

				}
			}
		}

		return usedBindings;
	}

	private void addUsedBindings(Set usedBindings, IBaseExpression expr) throws BirtException {
		List<IColumnBinding> columnBindings = getReferencedBindings(expr);
		for (IColumnBinding cb : columnBindings) {
			usedBindings.add(cb.getResultSetColumnName());
		}
	}

	// Script text is scanned for both data[...] and row[...] column references. Conditional
	// expressions and collections are walked recursively, and null or other expression types add
	// nothing. For example, row["a"] + data["b"] yields a and b; duplicates are kept.
	private List<IColumnBinding> getReferencedBindings(IBaseExpression expr) throws BirtException {
		List<IColumnBinding> columnBindings = new LinkedList<IColumnBinding>();
		if (expr != null) {
			if (expr instanceof IScriptExpression) {
				IScriptExpression scriptExpr = (IScriptExpression) expr;
				columnBindings.addAll(ExpressionUtil.extractColumnExpressions(scriptExpr.getText(), "data"));
				columnBindings.addAll(ExpressionUtil.extractColumnExpressions(scriptExpr.getText(), "row"));
			} else if (expr instanceof IConditionalExpression) {
				IConditionalExpression conExpr = (IConditionalExpression) expr;
				columnBindings.addAll(getReferencedBindings(conExpr.getExpression()));
				columnBindings.addAll(getReferencedBindings(conExpr.getOperand1()));
				columnBindings.addAll(getReferencedBindings(conExpr.getOperand2()));
			} else if (expr instanceof IExpressionCollection) {
				IExpressionCollection colExpr = (IExpressionCollection) expr;
				for (Iterator i = colExpr.getExpressions().iterator(); i.hasNext();) {
					columnBindings.addAll(getReferencedBindings((IBaseExpression) i.next()));
				}
			}
		}
		return columnBindings;
	}

	// Replaces every task's query with a copy so the report's own queries are not changed by added
	// bindings, filters or sorts.
	private void updatePlanByClone(List plan) throws BirtException {
		int toShape = getToShape(plan);
		ICubeElementFactory factory = null;

		try {
			// Loaded by name through reflection; any failure is rethrown as a BirtException
			// carrying only the message.
			factory = (ICubeElementFactory) Class.forName("org.eclipse.birt.data.engine.olap.impl.query.CubeElementFactory")
					.newInstance();
		} catch (Exception e) {
			throw new BirtException(e.getLocalizedMessage());
		}

		// Walks from the last entry to the first, so an enclosing query at index + 1 is already
		// cloned when a subquery at index attaches to it.
		for (int index = plan.size() - 1; index >= 0; index--) {
			QueryTask task = (QueryTask) plan.get(index);
			IDataQueryDefinition oldQuery = task.getQuery();
			IDataQueryDefinition newQuery = null;

			if (oldQuery instanceof ICubeQueryDefinition) {
				ICubeQueryDefinition tmpOldQuery = (ICubeQueryDefinition) oldQuery;
				ICubeQueryDefinition tmpNewQuery = factory.createCubeQuery(tmpOldQuery.getName());
				// The new query gets new lists that hold the same filter, sort and measure objects
				// as the old one.
				tmpNewQuery.getFilters().addAll(tmpOldQuery.getFilters());
				tmpNewQuery.getSorts().addAll(tmpOldQuery.getSorts());
				tmpNewQuery.getComputedMeasures().addAll(tmpOldQuery.getComputedMeasures());
				tmpNewQuery.getDerivedMeasures().addAll(tmpOldQuery.getDerivedMeasures());
				tmpNewQuery.setCacheQueryResults(tmpOldQuery.cacheQueryResults());
				tmpNewQuery.setFilterOption(tmpOldQuery.getFilterOption());
				tmpNewQuery.getMeasures().addAll(tmpOldQuery.getMeasures());
				ICubeOperation[] operations = tmpOldQuery.getCubeOperations();
				for (int index2 = 0; operations != null && index2 < operations.length; index2++) {
					tmpNewQuery.addCubeOperation(operations[index2]);
				}
				// Only the first cube query is reshaped, and only when groups are selected; every
				// other cube query keeps all its bindings.
				if (index == toShape && this.needShape()) {
					shapeQuery(tmpNewQuery, tmpOldQuery);
				} else {
					List bindings = tmpOldQuery.getBindings();

					for (Object binding : bindings) {
						tmpNewQuery.addBinding((IBinding) binding);
					}
					// edge definition is copied as well
					int[] edgeTypes = { ICubeQueryDefinition.COLUMN_EDGE, ICubeQueryDefinition.PAGE_EDGE,
							ICubeQueryDefinition.ROW_EDGE };

					for (int type : edgeTypes) {
						IEdgeDefinition edgeDef = tmpOldQuery.getEdge(type);
						if (edgeDef != null) {
							IEdgeDefinition newEdge = tmpNewQuery.createEdge(type);
							newEdge.getDimensions().addAll(edgeDef.getDimensions());
							setupMirrorStartingLevel(newEdge);
						}
					}
				}
				newQuery = tmpNewQuery;
			} else if (oldQuery instanceof ISubCubeQueryDefinition) {
				ISubCubeQueryDefinition tmpOldQuery = (ISubCubeQueryDefinition) oldQuery;
				// A sub-cube copy carries only its name and its column and row starting levels.
				ISubCubeQueryDefinition tmpNewQuery = factory.createSubCubeQuery(tmpOldQuery.getName());

				tmpNewQuery.setStartingLevelOnColumn(tmpOldQuery.getStartingLevelOnColumn());
				tmpNewQuery.setStartingLevelOnRow(tmpOldQuery.getStartingLevelOnRow());
				newQuery = tmpNewQuery;
			} else if (oldQuery instanceof IQueryDefinition) {
				newQuery = QueryUtil.cloneQuery((QueryDefinition) oldQuery);
			} else if (oldQuery instanceof ISubqueryDefinition) {
				SubqueryDefinition tmpOldQuery = (SubqueryDefinition) oldQuery;
				IBaseQueryDefinition parent = (IBaseQueryDefinition) ((QueryTask) plan.get(index + 1)).getQuery();
				SubqueryDefinition tmpNewQuery = new SubqueryDefinition(tmpOldQuery.getName(), parent);

				tmpNewQuery.getBindings().putAll(tmpOldQuery.getBindings());
				tmpNewQuery.getFilters().addAll(tmpOldQuery.getFilters());
				tmpNewQuery.getSorts().addAll(tmpOldQuery.getSorts());
				tmpNewQuery.getGroups().addAll(tmpOldQuery.getGroups());
				tmpNewQuery.setMaxRows(tmpOldQuery.getMaxRows());
				tmpNewQuery.setUsesDetails(tmpOldQuery.usesDetails());
				tmpNewQuery.setApplyOnGroupFlag(tmpOldQuery.applyOnGroup());
				// Registering the copy in the cloned parent's subquery list makes the parent run
				// it instead of the original.
				parent.getSubqueries().add(tmpNewQuery);
				newQuery = tmpNewQuery;
			}

			// The id is recorded while the old query is still known, before the task switches to
			// the copy.
			updateQuery2ID(oldQuery, newQuery);
			task.setQuery(newQuery);
		}
	}

	// Filters and sorts go to plan entry 0 only when it is a cube query. If entry 0 is a sub-cube
	// query, they stay set for a later extraction.
	private void setupFilterAndSort(List plan) {
		IDataQueryDefinition query;

		query = ((QueryTask) plan.get(0)).getQuery();
		if (query instanceof ICubeQueryDefinition) {
			ICubeQueryDefinition cubeQuery = (ICubeQueryDefinition) query;

			if (filters != null) {
				for (int index = 0; index < filters.length; index++) {
					cubeQuery.addFilter(filters[index]);
				}

				// Cleared so a second extract on this task does not add the same filters again.
				filters = null;
			}

			if (sorts != null) {
				for (int index = 0; index < sorts.length; index++) {
					cubeQuery.addSort(sorts[index]);
				}

				sorts = null;
			}
		}
	}

	/*
	 * Selects a bookmarked element
	 */
	public void selectBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	/*
	 * Sets the filters applied to the extracted cube
	 */
	public void setFilters(IFilterDefinition filters[]) {
		this.filters = filters;
	}

	/*
	 * Select a specific instance
	 */
	public void setInstanceID(InstanceID instanceId) {
		this.iid = instanceId;
	}

	public void setReportDocument(IReportDocument document) {
		// Must be set before extract or getCubes; getReady throws IllegalArgumentException without
		// it.
		this.document = document;
	}

	public void setQuery(ICubeQueryDefinition query) {
		// Its name also selects the cube, so it should match a design cube or linked data model to
		// be used.
		this.query = query;
	}

	public void setMirrorStartingLevel(String mirrorStartingLevel) {
		this.mirrorStartingLevel = mirrorStartingLevel;
	}

	/**
	 * Load report document. Several steps need be performed:
	 * <p>
	 * 1.Set onPrepare report runnable and report ir. <br>
	 * 2.Load parameter values and variables from the document.<br>
	 * 3.Prepare dte instance.
	 * 
	 * @throws EngineException
	 */
	protected void loadReportDocument() throws EngineException {
		// get the design to report engine
		IReportRunnable runnable = getOnPreparedRunnable(document);
		// The runnable is set first, because the IR is built from the execution context's design.
		setReportRunnable(runnable);

		IInternalReportDocument internalDoc = (IInternalReportDocument) document;
		Report reportIR = internalDoc.getReportIR(executionContext.getReportDesign());
		// set report and report document to execution context
		executionContext.setReport(reportIR);
		// Read back from the context so report holds the same IR the context uses.
		report = executionContext.getReport();

		executionContext.setReportDocument(document);
		executionContext.setFactoryMode(false);
		// Presentation mode tells the engine to read stored results rather than run the report
		// again.
		executionContext.setPresentationMode(true);

		ReportDocumentReader documentReader = (ReportDocumentReader) document;
		ClassLoader classLoader = executionContext.getApplicationClassLoader();
		// Parameters and variables saved in the document are restored with the application class
		// loader, so the expressions see their original values.
		Map parameters = documentReader.loadParameters(classLoader);

		setParameters(parameters);
		usingParameterValues();
		Map engineVariables = documentReader.loadVariables(classLoader);
		executionContext.registerGlobalBeans(engineVariables);
		Map appContext = executionContext.getAppContext();
		// Pre-fetching
		IDataEngine dataEngine = executionContext.getDataEngine();
		// Prepares the data engine for this IR and app context before any plan is executed.
		dataEngine.prepare(report, appContext);
	}

	/*
	 * Sets the sorts applied to the extracted cube
	 */
	public void setSorts(ISortDefinition sorts[]) {
		this.sorts = sorts;
	}

	private void prepareCubes() throws BirtException {
		// Only cube queries are indexed. An unnamed item gets "ELEMENT_" plus its id, for example
		// "ELEMENT_42" for item 42.
		query2id = (HashMap) report.getQueryIDs().clone();
		HashMap query2itemMapping = report.getReportItemToQueryMap();
		Iterator iter = query2id.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			IDataQueryDefinition baseQuery = (IDataQueryDefinition) entry.getKey();

			if (baseQuery instanceof ICubeQueryDefinition) {
				ICubeQueryDefinition query = (ICubeQueryDefinition) baseQuery;
				String queryId = (String) entry.getValue();

				ReportItemDesign item = (ReportItemDesign) query2itemMapping.get(query);
				String queryName = item.getName();

				if (queryName == null) {
					queryName = "ELEMENT_" + item.getID();
				}
				queryId2NameMapping.put(queryId, queryName);
				queryId2QueryMapping.put(queryId, query);
				query2QueryIdMapping.put(query, queryId);
			}
		}
	}

	private void getReady() throws BirtException {
		if (prepared) {
			return;
		}
		if (document == null) {
			throw new IllegalArgumentException("no report document is set");
		}
		loadReportDocument();

		prepareCubes();
		try {
			IDocArchiveReader reader = document.getArchive();
			HashMap queryCounts = new HashMap();
			// Each record is {parent, rawId, queryId, rsetId}.
			ArrayList result = DteMetaInfoIOUtil.loadDteMetaInfo(reader);
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					String[] rsetRelation = (String[]) result.get(i);
					String parent = rsetRelation[0];
					String rawId = rsetRelation[1];
					String queryId = rsetRelation[2];
					String rsetId = rsetRelation[3];
					// A relation already registered is skipped, so each stored result set is
					// listed once.
					if (infoManager.getResultSetID(parent, rawId, queryId) == null) {
						infoManager.addResultSetID(parent, rawId, queryId, rsetId);

						ICubeQueryDefinition query = getQuery(queryId);

						// Non-cube queries are registered for lookup but not listed as cubes.
						if (query == null) {
							continue;
						}
						int count = -1;
						Integer countObj = (Integer) queryCounts.get(queryId);
						if (countObj != null) {
							count = countObj.intValue();
						}
						// The first result set of a query keeps the query name and later ones get
						// a suffix: "Crosstab1", then "Crosstab1_1", then "Crosstab1_2".
						count++;
						String rsetName = getQueryName(queryId);
						if (count > 0) {
							rsetName = rsetName + "_" + count;
						}
						queryCounts.put(queryId, count);
						CubeMetaData metaData = (CubeMetaData) queryId2CubeMetaData.get(queryId);
						// Metadata is built from the query and its item handle once per query id
						// and reused for later result sets of the same query.
						if (metaData == null) {
							ReportItemDesign design = (ReportItemDesign) report.getReportItemToQueryMap().get(query);
							ReportItemHandle handle = (ReportItemHandle) design.getHandle();
							metaData = new CubeMetaData(query, handle);
							queryId2CubeMetaData.put(queryId, metaData);
						}
						if (metaData != null && metaData.getColumnCount() > 0) {
							ReportItemDesign design = (ReportItemDesign) report.getReportItemToQueryMap().get(query);
							ReportItemHandle handle = (ReportItemHandle) design.getHandle();
							// Crosstabs with no columns, or whose item does not allow export, are
							// left out of the list and the name maps.
							if (handle.allowExport()) {
								ICubeItem cubeItem = new CubeItem(rsetName, metaData, handle,
										executionContext.getLocale());
								cubeList.add(cubeItem);
								cubeName2IdMapping.put(rsetName, rsetId);
								cubeId2queryIdMapping.put(rsetId, queryId);
							}
						}
					}
				}
			}
		} catch (IOException ioe) {
			throw new EngineException(ioe.getLocalizedMessage(), ioe);
		}
		prepared = true;
	}

	private ICubeQueryDefinition getQuery(String queryId) {
		return (ICubeQueryDefinition) queryId2QueryMapping.get(queryId);
	}

	private String getQueryName(String queryId) {
		return (String) queryId2NameMapping.get(queryId);
	}

	// create cube output
	private ICubeExtractionExtension createCubeOutput(ICubeExtractionOption option) {
		// The extension id is tried first and the output format second; the result is null when
		// neither yields an outputter.
		ICubeExtractionExtension extraction = null;

		String extension = option.getExtension();
		if (extension != null) {
			extraction = ExtensionManager.getInstance().createCubeOutputerById(extension);
		}
		if (extraction == null) {
			String format = option.getOutputFormat();

			if (format != null) {
				extraction = ExtensionManager.getInstance().createCubeOutputerByFormat(format);
			}
		}
		return extraction;
	}

	/**
	 * Set options for the Cube extraction
	 * 
	 * @param options
	 *            the options for the extraction.
	 */
	public void extract(IExtractionOption options) throws BirtException {
		// Null options give a default option object; otherwise the caller's option map is copied.
		ICubeExtractionOption option = null;
		if (options == null) {
			option = new CubeExtractionOption();
		} else {
			option = new CubeExtractionOption(options.getOptions());
		}
		option = setupExtractionOption(option);
		ICubeExtractionExtension extraction = createCubeOutput(option);
		// Without a matching outputter the call returns without extracting anything.
		if (extraction != null) {
			try {
				Object selectedColumns = option.getOption(SELECTED_COLUMNS);
				// A String[] under SelectedColumns replaces any groups selected earlier.
				if (selectedColumns != null && selectedColumns instanceof String[]) {
					selectGroups((String[]) selectedColumns);
				}
				ICubeExtractionResultSet rset = extract();
				extraction.initialize(executionContext.getReportContext(), option);
				extraction.output(rset);
			} finally {
				// The outputter is released even when extraction or output throws.
				extraction.release();
			}
		}
	}

	/*
	 * Set Options.
	 * 
	 * Read global default render options.
	 */
	private ICubeExtractionOption setupExtractionOption(ICubeExtractionOption options) {
		// Options are merged in rising priority: the engine's default render option, then the html
		// emitter config, then the caller's options, since each later putAll overwrites.
		HashMap allOptions = new HashMap();
		HashMap configs = engine.getConfig().getEmitterConfigs();

		IRenderOption defaultOptions = (IRenderOption) configs
				.get("org.eclipse.birt.report.engine.api.EngineConfig.defaultRenderOption");
		if (defaultOptions != null) {
			allOptions.putAll(defaultOptions.getOptions());
		}

		IRenderOption defaultHtmlOptions = (IRenderOption) configs.get("html"); //$NON-NLS-1$
		if (defaultHtmlOptions != null) {
			allOptions.putAll(defaultHtmlOptions.getOptions());
		}

		allOptions.putAll(options.getOptions());
		Map appContext = executionContext.getAppContext();
		Object renderContext = appContext.get("HTML_RENDER_CONTEXT");
		// An HTML render context is created only if the app context has none, and it stays there
		// for later tasks sharing that app context.
		if (renderContext == null) {
			HTMLRenderContext htmlContext = new HTMLRenderContext();
			HTMLRenderOption htmlOptions = new HTMLRenderOption(allOptions);

			htmlContext.setBaseImageURL(htmlOptions.getBaseImageURL());
			htmlContext.setBaseURL(htmlOptions.getBaseURL());
			htmlContext.setImageDirectory(htmlOptions.getImageDirectory());
			htmlContext.setSupportedImageFormats(htmlOptions.getSupportedImageFormats());
			htmlContext.setRenderOption(htmlOptions);
			appContext.put("HTML_RENDER_CONTEXT", htmlContext);
		}
		ICubeExtractionOption extractOption = new CubeExtractionOption(allOptions);
		// The task's instance id fills in only when the options do not name one.
		if (extractOption.getInstanceID() == null && iid != null) {
			extractOption.setInstanceID(iid);
		}

		return extractOption;
	}

	// Three-level lookup: parent result-set id, then query id, then raw id, giving the stored
	// result-set id. A missing level returns null.
	static class RSInfoManager {
		HashMap infos = new HashMap();

		String getResultSetID(String parent, String rawId, String queryId) {
			HashMap parentRS = (HashMap) infos.get(parent);
			if (parentRS == null) {
				return null;
			}
			HashMap queryRS = (HashMap) parentRS.get(queryId);
			if (queryRS == null) {
				return null;
			}
			return (String) queryRS.get(rawId);
		}

		void addResultSetID(String parent, String rawId, String queryId, String rsId) {
			HashMap parentRS = (HashMap) infos.get(parent);
			if (parentRS == null) {
				parentRS = new HashMap();
				infos.put(parent, parentRS);
			}
			HashMap queryRS = (HashMap) parentRS.get(queryId);
			if (queryRS == null) {
				queryRS = new HashMap();
				parentRS.put(queryId, queryRS);
			}
			// Re-adding the same keys overwrites the id; getReady checks for an existing entry
			// first.
			queryRS.put(rawId, rsId);
		}
	}

	/**
	 * Set selected cube
	 * 
	 * @param cube
	 */
	public void selectCube(String cube) {
		assert cube != null;
		// Names with this prefix, as produced by getCubes, select an instance; for example
		// "InstanceId:" plus a unique instance string is parsed and clears cube.
		if (cube.startsWith("InstanceId:")) {
			iid = InstanceID.parse(cube.substring("InstanceId:".length()));
			this.cube = null;
		} else {
			this.cube = cube;
		}
	}

	/**
	 * Select groups
	 * 
	 * @param groups
	 *            the names of the groups
	 */
	public void selectGroups(String[] groups) {
		selectedGroups = groups;
	}

	private boolean needShape() {
		// Reshaping happens only when at least one group is selected.
		if (selectedGroups == null || selectedGroups.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * get extractable cubes in this report
	 */
	public List getCubes() throws BirtException {
		getReady();
		// Walks from the selected instance up through its parents. The first item whose query is a
		// cube or sub-cube query with known metadata is returned alone, named with the InstanceId:
		// prefix so selectCube can route back to it.
		if (iid != null) {
			InstanceID tiid = iid;
			while (tiid != null) {
				long id = tiid.getComponentID();
				ReportItemDesign design = (ReportItemDesign) report.getReportItemByID(id);
				IDataQueryDefinition query = design != null ? design.getQuery() : null;
				if (query instanceof IBaseCubeQueryDefinition) {
					ICubeMetaData meta = getMetaData((IBaseCubeQueryDefinition) query);
					if (meta != null) {
						ArrayList list = new ArrayList();
						list.add(new CubeItem("InstanceId:" + tiid.toUniqueString(), meta, (ReportItemHandle) design
								.getHandle(), executionContext.getLocale()));
						return list;
					}
				}
				tiid = tiid.getParentID();
			}
		}
		return cubeList;
	}

	/**
	 * cancel current task
	 */
	public void cancel() {
		if (dteSession != null) {
			// Cancels the running data request, if a session exists, before the task itself is
			// cancelled.
			dteSession.cancel();
		}
		super.cancel();
	}

	/**
	 * close the data session and the task
	 */
	public void close() {
		// The data session is shut down before the task closes.
		closeDataRequestSession();
		super.close();
	}
}
