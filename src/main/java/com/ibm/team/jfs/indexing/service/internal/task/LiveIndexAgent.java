/*
 * Keeps a live index in step with repository changes: queued tasks become index create, update and
 * delete calls on the subclass, and baseline and history work is handed to a paired HistoryAgent.
 * perform runs performTask inside a transaction, and performTask dispatches on the task kind.
 * Polling and consistency checks page through the resources modified in a time window. A reindex
 * deletes the indexes and rebuilds them from repository queries. Inherited state such as
 * lastProcessedTimestamp, currentWorkAmount and inReindex records progress, so a restart resumes
 * after the last handled resource; the lifecycle methods act on the history agent before this
 * agent.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.ReindexRequest;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A {@link LiveIndexAgent} is an agent that manages a live index of
 * resources.
 */
public abstract class LiveIndexAgent extends AbstractIndexAgent
{
    /**
     * Returned by indexerMode to identify this agent as the live kind.
     */
    public static final String MODE = "live";
    /**
     * URL prefix that isLocalRequest compares against the repository URL of the current request.
     */
    protected static final String SERVER_URI_LOCAL = "local://com.ibm.team.repository.common";
    /**
     * Paired agent that receives baseline, history, cleanup and rebuild requests. Many methods
     * here dereference it with no null check, so it must be set before tasks or lifecycle calls
     * run.
     */
    protected HistoryAgent historyAgent;
    /**
     * One reusable polling task: poll resets its time window and change marker, then queues this
     * same instance again rather than creating a new one.
     */
    private PollingTask POLLING = Task.newPolling(0, 0, null);
    protected IPollingService pollingService;

    /**
     * Compared with each resource's consumer key in belongsToThisAgent, where the value
     * "internal_consumer" gets extra handling; the polling service also receives it to scope
     * change queries.
     */
    protected String consumerKey = null;
    /**
     * Change marker last received from the polling service. performPolling sets it only after a
     * window was processed without error, initialize clears it, and poll and pendingTasksCount
     * pass it back to ask for newer changes.
     */
    protected String lastKnownChangeInfo;
    protected IIndexingRulesService indexingRulesService;

    /**
     * The create, update, delete and delay counters are only fed while inReindex is false, so bulk
     * rebuilds do not skew the per-change statistics.
     */
    private final IIntegralRangeCounter indexingDelayCounter;
    private final IIntegralRangeCounter indexCreationCounter;
    private final IIntegralRangeCounter indexUpdateCounter;
    private final IIntegralRangeCounter indexDeleteCounter;
    /**
     * Receives the total duration of each completed, uncanceled reindex, in seconds.
     */
    private final IRangeCounter reindexCounter;
    /**
     * Receives the wall time in milliseconds that each polling run or incremental consistency
     * check spent processing modified resources.
     */
    private final IScalarCounter indexingTimeCounter;
    protected final IScalarCounter resourceSizeCounter;

    /**
     * Phase timings for modified-resource processing; the numbered labels order the phases as
     * query, fetch, index and update.
     */
    private final IRangeCounter dbQueryCounter;
    private final IRangeCounter fetchResourceCounter;
    protected final IRangeCounter indexResourceCounter;
    protected final IRangeCounter updateIndexCounter;
    
    /**
     * Together with lastLoggedException, throttles logResourceProcessingException so that a
     * repeating failure is logged at most once a minute.
     */
    private long lastLoggedTime = 0;
    private String lastLoggedException;

    /**
     * Services are looked up from the indexing service, and counters are registered under the
     * index name. If a subclass overrides scope() or getIndexName(), that override runs here
     * before the subclass's own field initializers.
     */
    public LiveIndexAgent(HttpIndexingService ixService, String name, boolean isMigrationInProgress, String consumerKey)
    {
        super(ixService, name, isMigrationInProgress);
        this.consumerKey = consumerKey;
        pollingService = ixService.getService(IPollingService.class);
        indexingRulesService = ixService.getService(IIndexingRulesService.class);

        String indexName = getIndexName();
        // Search scope puts both statistics and delay counters in the text index group; every
        // other scope uses two separate groups.
        String indexStatsGroup = scope() == IHttpIndexingService.S_SEARCH ? TEXT_INDEX_COUNTER_NAME : RDF_INDEX_COUNTER_NAME_1;
        String delayStatsGroup = scope() == IHttpIndexingService.S_SEARCH ? TEXT_INDEX_COUNTER_NAME : RDF_INDEX_COUNTER_NAME_2;

        indexingDelayCounter = counterService.createIntegralRangeCounter(delayStatsGroup, indexName, INDEXING_DELAY_FACET);
        indexCreationCounter = counterService.createIntegralRangeCounter(indexStatsGroup, indexName, INDEXING_FACET);
        indexUpdateCounter = counterService.createIntegralRangeCounter(indexStatsGroup, indexName, UPDATE_FACET);
        indexDeleteCounter = counterService.createIntegralRangeCounter(indexStatsGroup, indexName, DELETION_FACET);
        reindexCounter = counterService.createRangeCounter(indexStatsGroup, indexName, REINDEX_STATS_FACET);

        String jfsIndexing = "JFS Indexing";
        indexingTimeCounter = counterService.createScalarCounter(jfsIndexing, indexName, "Indexing time (ms)");
        resourceSizeCounter = counterService.createScalarCounter(jfsIndexing, indexName, "Resource size (bytes)");

        String jfsIndexingDetails = "JFS Indexing details";
        dbQueryCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "1. Database query time (ms)");
        fetchResourceCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "2. Resource fetching time (ms)");
        indexResourceCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "3. Resource indexing time (ms)");
        updateIndexCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "4. Index update time (ms)");
    }

    @Override
    protected String indexerMode()
    {
        return MODE;
    }

    /**
     * Decides ownership from the resource's consumer key in the indexing context. A resource with
     * no key belongs to every agent. The "internal_consumer" agent also takes any key that the
     * indexing service maps, for this scope, back to this very agent. Otherwise the keys must
     * match exactly, so key "a" matches an agent keyed "a" but not one keyed "b". this.consumerKey
     * must not be null, because it is dereferenced before the comparison.
     */
    protected boolean belongsToThisAgent(IResource r, IndexingContext indexingContext)
    {
        String consumerKey = indexingContext.getConsumerKey(r);
        if (consumerKey == null)
            return true;

        if (this.consumerKey.equals("internal_consumer") && indexingService.getLiveIndexAgent(scope(), consumerKey) == this)
            return true;

        return this.consumerKey.equals(consumerKey);
    }

    /**
     * Rebuilds indexes in two passes: the indexing-rule resources first, then the other resources,
     * either for each requested storage area or for the whole repository. Returns the number of
     * items worked.
     */
    private int createAllIndexes(String[] storageAreas, Task task)
    {
        if (task.isCanceled())
            return 0;

        int worked = 0;

        indexingService.getLog().debug("Reindexing : creating schemas for indexing rules ...");
        worked += createRuleIndexesFor(storageAreas, task);

        // createRuleIndexesFor has already added the full work estimate to currentWorkAmount. Each
        // area's result is subtracted from the starting amount so the next area reports progress
        // correctly: with a start of 100 and a first area that reports 30, the second area starts
        // at 70.
        int startingWorkAmount = currentWorkAmount;
        indexingService.getLog().debug("Reindexing : creating indexes for resources ...");

        if (storageAreas != null)
        {
            for (int i = 0, last = storageAreas.length - 1; i <= last; i++)
            {  
                // Cancellation is checked between areas, and the work done so far is returned.
                if (task.isCanceled())
                    return worked;
                int areaWorked = createResourceIndexesFor(task, storageAreas[i], startingWorkAmount);
                worked += areaWorked;
                startingWorkAmount -= areaWorked;
            }
        }
        else
        {
            worked += createResourceIndexesFor(task, null, startingWorkAmount);            
        }
        return worked;
    }

    protected abstract void createIndex(IResource r, Task task);

    /**
     * Queries the resources live up to the task timestamp, fetches them in blocks of 2048 and
     * calls createIndex for each owned one. With a storage area, the area resource itself is
     * indexed first, and its contents are queried by the URI prefix "area/%" only when the context
     * allows indexing that area. Without an area, a broader query that includes baselines and
     * reindex requests is used, each URI is filtered through shouldIndex, and
     * lastProcessedTimestamp advances per resource. Failures on a single resource are logged and
     * skipped; a query failure is logged and ends the pass.
     */
    private int createResourceIndexesFor(Task task, String storageArea, int startingWorkAmount)
    {
        if (task.isCanceled())
            return 0;

        int total = 0;

        IndexingContext context = indexingService.getIndexingContext();
        try
        {
            IItemQueryResult queryResult;
            // Counts the items modified after the task timestamp, meaning changes that arrived
            // after the rebuild snapshot. The count is added to the progress estimate for each
            // block.
            Object[] newBacklogSinceParams = new Object[] {new Timestamp(task.timestamp())}; 
            int resultSize = -1;
            int backlog = Queries.count(serverQueryService, Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedSinceCount(), newBacklogSinceParams);
            if (storageArea == null) 
            {
                Object[] parms = new Object[] {new Timestamp(task.timestamp())};
                queryResult = serverQueryService.queryItems(Queries.getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsQueryUntil(), parms);
                indexingService.getLog().debug(NLS.bind(Messages.getServerString("AbstractIndexAgent.CreatingIndexesForSeveralResources"), currentWorkAmount));
            }
            else
            {
                IResource storageAreaResource = context.getResource(storageArea);
                if (storageAreaResource != null) 
                {
                    if (!belongsToThisAgent(storageAreaResource, context))
                    {
                        // An area that belongs to another agent is only marked as processed, so it
                        // is not picked up again, and nothing is indexed for it.
                        setLastProcessedTimestamp(storageAreaResource.modified().getTime(), HttpResourceUtil.getRevisionURI(storageAreaResource));
                        return total;
                    }
                    indexingService.getLog().info(NLS.bind(Messages.getServerString("AbstractIndexAgent.ReindexingStore"), storageAreaResource.getUri()));
                    long atomicStart = System.currentTimeMillis();
                    try
                    {
                        createIndex(storageAreaResource, task);
                        total = total + 1;
                    }
                    catch (Exception e)
                    {
                        indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex1"), storageAreaResource.getUri()), e);
                    }
                    // Statistics are updated even when createIndex threw, so the timing covers
                    // failed attempts.
                    updateStats(atomicStart, 1);
                }

                // The area resource itself is indexed regardless; its contents are skipped when
                // the context says the area should not be indexed.
                if (!context.shouldIndexStorageArea(storageArea, scope()))
                {
                    indexingService.getLog().debug( NLS.bind(Messages.getServerString("AbstractIndexAgent.CreatingIndexesForSeveralResourcesInStorageArea"), storageArea, 1)); //$NON-NLS-1$
                    return total;
                }

                Object[] parms = new Object[] {new Timestamp(task.timestamp()), storageArea + "/%"};
                queryResult = serverQueryService.queryItems(Queries.getAllLiveJFSNonIndexingRuleResourcesByStorageAreaQueryUntil(), parms);
                // The content count plus one for the area resource becomes the expected size for
                // startBulk. In whole-repository mode the size stays -1.
                resultSize = Queries.count(serverQueryService, Queries.getAllLiveJFSNonIndexingRuleResourcesByStorageAreaCountUntil(), parms) + 1;
                indexingService.getLog().debug(NLS.bind(Messages.getServerString("AbstractIndexAgent.CreatingIndexesForSeveralResourcesInStorageArea"), storageArea, resultSize)); //$NON-NLS-1$
            }
            
            // Handles are read in blocks of 2048. Full blocks reuse one array, and a shorter final
            // block gets an array of exactly its size, so fetchStates and resources.length cover
            // only real handles.
            List<IItemHandle> handleList = new ArrayList<IItemHandle>(2048);
			IAuditableHandle[] blockHandles= null;
            try
            {
                startBulk(resultSize);
                while (queryResult.hasNext())
                {             
                	handleList.clear();
                	int i;
                	for (i=0; (queryResult.hasNext() && (i<2048) ); i++){
                		handleList.add(queryResult.nextHandle());
                	}
                	int pageSize = handleList.size();
                	IAuditableHandle[] handles;
                	if (pageSize==2048){
                		if (blockHandles == null)
                			blockHandles = new IAuditableHandle[2048];
                		handles = blockHandles;
                	}else{
                		handles = new IAuditableHandle[pageSize];
                	}
                	handleList.toArray(handles);
                	
                	// Recomputes the remaining work at each block: the starting amount minus the
                	// items already done plus the backlog. With 5000 at the start, 2048 done and a
                	// backlog of 10, it becomes 2962.
                	currentWorkAmount = startingWorkAmount - total + backlog; 
                	IItem[] resources = fetchStates(handles);  
                           	
                    for (int j = 0; j < resources.length; j++)
                    {
                        if (task.isCanceled())
                        {
                            return total;
                        }
                        IResource r = (IResource)resources[j];
                        // A null slot means fetchStates could not load that item; it counts as
                        // done and is skipped.
                        if (r == null)
                        {
                            currentWorkAmount = currentWorkAmount - 1;
                            continue;
                        }

                        long modified = r.modified().getTime();
                        if (!belongsToThisAgent(r, context))
                        {
                            setLastProcessedTimestamp(modified, HttpResourceUtil.getRevisionURI(r));
                            currentWorkAmount = currentWorkAmount - 1;
                        }
                        else
                        {
                            // URIs under "reindex/" are never indexed here. In storage-area mode
                            // every resource is indexed without a per-URI check, because the whole
                            // area was already approved.
                            if (!r.getUri().startsWith("reindex/") && (storageArea != null || context.shouldIndex(r.getUri(), scope())))
                            {
                                indexingService.getLog().debug("Reindexing for" + r.getUri());
                                long atomicStart = System.currentTimeMillis();
                                try
                                {
                                    createIndex(r, task);
                                }
                                catch (Exception e)
                                {
                                    indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex2"), r.getUri()), e);
                                }
                                updateStats(atomicStart, 1);
                            }

                            // Only the whole-repository pass moves the progress marker; a per-area
                            // rebuild leaves lastProcessedTimestamp untouched.
                            if (storageArea == null && !task.isCanceled())
                            {
                                setLastProcessedTimestamp(modified, HttpResourceUtil.getRevisionURI(r));
                            }
                            currentWorkAmount = currentWorkAmount - 1;
                        }
                    }
                    // total counts every fetched slot, including null, skipped and unowned ones.
                    total += resources.length;
                }
            }
            finally
            {
                // Runs on a normal end, on a cancel return and on an exception, so the bulk batch
                // is committed and the query cursor released each time.
                commitBulk();
                queryResult.close();
            }
        }
        catch (Exception e)
        {
            indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorReindexing1"), e);
        }
        return storageArea == null ? total : total+1;
    }

    /**
     * Adds the number of rule resources, and of the non-rule resources in scope (per area or
     * overall), to currentWorkAmount; the later indexing passes count that total down. It then
     * indexes the rule resources live up to the task timestamp. When storageAreas is given, only
     * rules whose URI lies inside one of those areas are indexed.
     */
    protected int createRuleIndexesFor(String[] storageAreas, Task task)
    {
        if (task.isCanceled())
        {
            return 0;
        }

        int total = 0;

        IndexingContext context = indexingService.getIndexingContext();
        try
        {
            Object[] parms = new Object[] {new Timestamp(task.timestamp())};
            int resultSize = Queries.count(serverQueryService, Queries.getAllLiveJFSIndexingRuleResourcesCountUntil(), parms);

            IItemQueryResult queryResult = serverQueryService.queryItems(Queries.getAllLiveJFSIndexingRuleResourcesQueryUntil(), parms);
            // The wrapper fills a caller-supplied array with up to QUERY_MAX_AT_ONCE handles per
            // call.
            ItemResultWrapper aResult = new ItemResultWrapper(queryResult);
            currentWorkAmount += resultSize;

            if (storageAreas != null)
            {
                for (String sa : storageAreas)
                {
                    parms = new Object[] {new Timestamp(task.timestamp()), sa + "/%"};
                    currentWorkAmount += Queries.count(serverQueryService, Queries.getAllLiveJFSNonIndexingRuleResourcesByStorageAreaCountUntil(), parms);
                    indexingService.getLog().debug("Reindexing : creating indexes for [" + sa + "] rules ...");
                }
            }
            else
            {
                currentWorkAmount += Queries.count(serverQueryService, Queries.getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsCountUntil(), parms);
                indexingService.getLog().debug("Reindexing : creating indexes for " + resultSize + " rules ...");
            }

            try
            {
                startBulk(resultSize);
                
                IAuditableHandle[] handles = new IAuditableHandle[QUERY_MAX_AT_ONCE];
                while (aResult.hasNext())
                {
                    IItemHandle[] remainingItems = aResult.nextHandles(handles);
                    // When nextHandles returns a different, shorter array (the final chunk), its
                    // contents are copied into an exact-size IAuditableHandle array, which is the
                    // type fetchStates takes.
                    if (remainingItems != handles)
                    {
                        int size = remainingItems.length;
                        handles = new IAuditableHandle[size];
                        System.arraycopy(remainingItems, 0, handles, 0, size);
                    }
                    
                    IItem[] ruleResources = fetchStates(handles);
                    
                    for (int i = 0; i < ruleResources.length; i++)
                    {
                        if (task.isCanceled())
                        {
                            return total;
                        }

                        IResource ruleResource = (IResource)ruleResources[i];
                        if (ruleResource == null)
                            continue;

                        if (!belongsToThisAgent(ruleResource, context))
                        {
                            setLastProcessedTimestamp(ruleResource.modified().getTime(), HttpResourceUtil.getRevisionURI(ruleResource));
                        }
                        else
                        {
                            String resourceURI = ruleResource.getUri();
                            if (context.shouldIndex(resourceURI, scope()))
                            {
                                if (storageAreas != null)
                                {
                                    String insideStorage = null;
                                    for (String sa : storageAreas)
                                    {
                                        // The trailing slash makes the match exact at the segment
                                        // level: area "sa1" matches "sa1/x" but not "sa10/x".
                                        if (resourceURI.startsWith(sa + "/"))
                                        {
                                            insideStorage = sa;
                                            break;
                                        }
                                    }
                                    if (insideStorage == null)
                                    {
                                        // A rule outside every requested area is removed from the
                                        // work estimate without being indexed.
                                        currentWorkAmount--;
                                        continue;
                                    }
                                }

                                indexingService.getLog().debug("Reindexing for " + ruleResource.getUri());
                                long atomicStart = System.currentTimeMillis();
                                try
                                {
                                    createIndex(ruleResource, task);
                                }
                                catch (Exception e)
                                {
                                    indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex3"), ruleResource.getUri()), e);
                                }
                                updateStats(atomicStart, 1);
                                currentWorkAmount--;
                            }
                        }
                    }

                    total += ruleResources.length;
                }
            }
            finally
            {
                commitBulk();
                aResult.close();
            }
        }
        catch (Exception e)
        {
            indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorReindexing2"), e);
        }
        return total;
    }

    @Override
    protected int defaultRestartMode()
    {
        // After a restart the live agent defaults to a consistency check rather than a full
        // reindex.
        return Task.K_CONSISTENCY_CHECK;
    }

    protected abstract int deleteAllIndexes(String[] storageAreas, Task task);

    protected abstract int deleteAllIndexesForStorageArea(String storageArea) throws TeamRepositoryException;

    /**
     * Raises currentWorkAmount around the delete so progress shows one item in flight. It then
     * asks the history agent to delete the baseline's history, unless that agent has already
     * processed this modified time and revision. Returns 1, or 0 when canceled.
     */
    private int deleteBaseline(IResource baselineResource, Task task)
    {
        if (task.isCanceled())
            return 0;
        currentWorkAmount++;
        deleteIndex(baselineResource, task);
        currentWorkAmount--;

        long modified = baselineResource.modified().getTime();
        if (!historyAgent.alreadyProcessed(modified, HttpResourceUtil.getRevisionURI(baselineResource)))
            historyAgent.request(Task.newBaselineDelete(baselineResource.getUri(), modified));
        return 1;
    }

    protected abstract void deleteIndex(IResource r, Task task);

    /**
     * Uses the given resource or looks it up by URI. For a URI that is itself a storage area
     * prefix, an archived area that should be indexed loses all of its indexes; otherwise only the
     * area's own entry is deleted. Other URIs are deleted only when shouldIndex allows. Afterwards
     * a "HISTORY DELETED" copied-from marker makes the history agent delete that resource's
     * history. Returns 1, or 0 when canceled.
     */
    private int deleteResourceOrStorageAreaIndex(String resourceURI, IResource resource, boolean isArchived, Task task) throws TeamRepositoryException
    {
        IndexingContext context = indexingService.getIndexingContext();
        if (task.isCanceled())
            return 0;
        IResource res = resource != null  ? resource : context.getResource(resourceURI);
        // The storage-area branch is taken only when storageAreaPrefix returns the very same
        // String object it was given, because == compares identity.
        if (context.storageAreaPrefix(resourceURI) == resourceURI)
        {
            if (isArchived && context.shouldIndexStorageArea(resourceURI, scope()))
            {
                this.deleteAllIndexesForStorageArea(resourceURI);
            }
            else
            {
                this.deleteIndex(res, task);
            }
        }
        else if (context.shouldIndex(resourceURI, scope()))
        {
            deleteIndex(res, task);
        }

        if (context.shouldIndex(resourceURI, scope()) && "HISTORY DELETED".equals(res.getCopiedFromUri()))
        {
            historyAgent.request(Task.newDeleteHistory(resourceURI, res.getModified().getTime()));
        }
        return 1;
    }

    /**
     * Loads the full states of the handles in one call. Any resource that carries a change id is
     * replaced by its predecessor from the resource service. Callers treat each null slot as an
     * item to skip.
     */
    private IItem[] fetchStates(IAuditableHandle[] handles)
    {
        int length = handles.length;
        IItem[] states;
        try
        {
            states = itemService.fetchStates(handles, IRepositoryItemService.COMPLETE);

            // Resources carrying a change id are replaced by their predecessor
            for (int j = 0, slen = states.length; j < slen; j++)
            {
                IResource r = (IResource)states[j];
                if (r != null)
                {
                    if (ResourceUtil.getChangeId(r) != null)
                    {
                        states[j] = resourceService.basicFindPredecessor(r);
                    }
                }
            }
        }
        catch (TeamRepositoryException e)
        {
            // If the bulk fetch fails, each handle is fetched on its own, so one bad item does not
            // lose the whole block. A failed fetch leaves a null slot and goes through the
            // throttled error log.
            states = new IItem[length];
            for (int i = 0; i < length; i++)
            {
                try
                {
                    IResource r = (IResource) itemService.fetchState(handles[i], IRepositoryItemService.COMPLETE);
                    if (ResourceUtil.getChangeId(r) != null)
                    {
                        r = resourceService.basicFindPredecessor(r);
                    }
                    states[i] = r;
                }
                catch (TeamRepositoryException ee)
                {
                    logResourceProcessingException(ee);
                }
            }
        }
        return states;
    }

    @Override
    public String getConsumerKey()
    {
        return consumerKey;
    }

    public HistoryAgent getHistoryAgent()
    {
        return historyAgent;
    }

    protected String getLastChangeInfo() throws TeamRepositoryException
    {
        // Passes the last known marker and this agent's consumer key; poll treats a null result as
        // "no newer change".
        return pollingService.getLastChangeInfo(lastKnownChangeInfo, consumerKey);
    }
    /**
     * gets the reindex resource to be marked as processed once reindex completes processing
     *
     * @param task - the reindex task
     *
     * @return the reindex resource or null if there is no reindex resourceURI or it cannot be found
     */
    private IResource getReindexResource(Task task)
    {
        String resourceURI = task.resourceURI();
        if (resourceURI == null)
            return null;
        IndexingContext context = indexingService.getIndexingContext();
        IResource reindexResource = null;
        try
        {
            // A lookup failure is logged and yields null, and callers then leave
            // lastProcessedTimestamp where it is.
            reindexResource = context.getResource(resourceURI);
        }
        catch (TeamRepositoryException e)
        {
            indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorDuringReindexing"), e); //$NON-NLS-1$
        }
        return reindexResource;
    }

    @Override
    public synchronized void initialize()
    {
        // Clearing the marker makes the next poll ask the polling service without a previous
        // change reference.
        super.initialize();
        lastKnownChangeInfo = null;
    }

    @Override
    protected boolean isLive()
    {
        return true;
    }

    @Override
    public synchronized int pendingTasksCount()
    {
        // startTask greater than endTask means the queue is empty. Otherwise the count is the
        // inclusive range, so start 3 and end 5 give 3 tasks.
        if (startTask > endTask)
        {
            // no queued task: ask the polling service whether changes are pending
            try
            {
                // With an empty queue, the result is at most 1, reporting whether the polling
                // service has a change after lastProcessedTimestamp; a service error reports 0.
                return pollingService.hasPendingChange(lastKnownChangeInfo, consumerKey, lastProcessedTimestamp()) ? 1 : 0;
            }
            catch (TeamRepositoryException e)
            {
                return 0;
            }
        }

        return endTask - startTask + 1;
    }


    /**
     * Runs the whole task inside one repository transaction and returns the work units it reports.
     * A transaction error is logged and reported as 0 work.
     */
    @Override
	public int perform(final Task task)
	{
		if (task.isCanceled())
			return 0;
		final IndexingContext context = indexingService.getIndexingContext();
		try
		{
			return context.getTransactionService().runInTransaction(true, new ITransactionRunnable<Integer>()
			{
				public Integer run() throws TeamRepositoryException
				{
					return performTask(task);
				}
			});
		}
		catch (TeamRepositoryException e)
		{
			context.getLog().error(e.getMessage(), e);
			return 0;
		}
	}

    /**
     * Dispatches on the task kind. Reindex, consistency-check and crash-recovery kinds are each
     * followed by any pending history rebuild. The casts rely on each kind being created with the
     * matching Task subclass. An unknown kind does nothing and returns 0.
     */
    Integer performTask(Task task)
    {
        switch (task.kind())
        {
            case Task.K_CREATE:
            {
                return performCreate(task);
            }
            case Task.K_UPDATE:
            {
                return performUpdate(task);
            }
            case Task.K_DELETE:
            {
                return performDelete(task);
            }
            case Task.K_REINDEX:
            case Task.K_EMPTY_INDEX:
            case Task.K_INITIAL_EMPTY_INDEX:
            {
                int value = performReindex((ReindexTask)task);
                value += performHistoryIndexesRebuildIfNeeded();
                return value;
            }
            case Task.K_CONSISTENCY_CHECK:
            {
                int value = performConsistencyCheck((ConsistencyCheckTask)task);
                value += performHistoryIndexesRebuildIfNeeded();
                return value;
            }
            case Task.K_CRASH_RECOVERY:
            {
                int value = performCrashRecovery(task);
                value += performHistoryIndexesRebuildIfNeeded();
                return value;
            }
            case Task.K_REINDEX_BASELINE:
            {
                return performBaselineReindex((ReindexTask)task);
            }
            case Task.K_POLLING:
            {
                return performPolling((PollingTask)task);
            }
            case Task.K_MIGRATION:
            {
                return performMigration((MigrationTask)task);
            }
            case Task.K_CLEANUP_UNUSED_VERSIONS:
            {
                return performCleanUpUnusedVersions();
            }
            case Task.K_INDEXES_COMPACTION:
            {
                return performIndexCompaction();
            }
        }
        return 0;
    }

    /**
     * Consumes historyAgent.rebuildTask once; it is cleared before the work runs, so it is not
     * repeated even if that work fails. A crash-recovery kind is forwarded to the history agent as
     * a crash recovery, and any other kind becomes a baseline reindex. Both are stamped with this
     * agent's lastProcessedTimestamp.
     */
    private int performHistoryIndexesRebuildIfNeeded()
    {
        if (historyAgent.rebuildTask != null)
        {
            String resourceURI = historyAgent.rebuildTask.resourceURI();
            int kind = historyAgent.rebuildTask.kind();
            historyAgent.rebuildTask = null;
            if (kind == Task.K_CRASH_RECOVERY)
            {
                return performHistoryCrashRecovery(Task.newCrashRecovery(lastProcessedTimestamp, resourceURI, kind));
            }
            else
            {
                return performBaselineReindex(Task.newCrashRecovery(lastProcessedTimestamp, resourceURI, kind));
            }
        }
        return 0;
    }

    /**
     * Only forwards the task to the history agent and logs failures. It returns 0 in every case,
     * because total is never increased.
     */
    private int performHistoryCrashRecovery(ReindexTask task)
    {
        int total = 0;

        if (task.isCanceled())
            return total;

        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Performing history crash recovery, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
        try
        {
            historyAgent.request(task);
        }
        catch (Exception e)
        {
            indexingService.getLog().error("", e);
        }
        finally
        {
            if (indexingLog.isDebugEnabled())
                indexingLog.debug("Done performing history crash recovery");
        }

        return total;
    }

    /**
     * A null location list means every baseline: the history agent's pending queue is cleared, the
     * task is queued, and the agent is re-enabled even if queuing throws. For specific locations,
     * this index's baseline descriptions are updated before the request is queued. Returns 0.
     */
    private int performBaselineReindex(ReindexTask baselineReindexTask)
    {
        int total = 0;

        if (baselineReindexTask.isCanceled())
            return total;

        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Performing reindex baselines=" + printString(baselineReindexTask.baselineLocations) + ", timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(baselineReindexTask.timestamp())));
        try
        {
            if (baselineReindexTask.baselineLocations == null) // null means all of them.
            {
                historyAgent.deleteAllPending();
                try
                {
                    historyAgent.request(baselineReindexTask);
                }
                finally
                {
                    historyAgent.enable();
                }
            }
            else
            {
                updateBaselineDescriptions(baselineReindexTask.baselineLocations, baselineReindexTask);
                historyAgent.request(baselineReindexTask);
            }
        }
        finally
        {
            // Unless canceled, progress moves up to the reindex request's modification time, but
            // never backwards, so polling does not process the same request again.
            if (!baselineReindexTask.isCanceled())
            {
                IResource reindexResource = getReindexResource(baselineReindexTask);
                if (reindexResource != null && reindexResource.modified().getTime() >= lastProcessedTimestamp())
                {
                    setLastProcessedTimestamp(reindexResource.modified().getTime(), HttpResourceUtil.getRevisionURI(reindexResource));
                }
            }
        }
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Done performing reindex baselines");
        return total;
    }

    /**
     * Builds a debug list with a separator after every element: {"a","b"} gives "[a, b, ]", and
     * null gives "null".
     */
    private String printString(String[] list)
    {
        if (list == null)
            return "null";
        StringBuffer buffer = new StringBuffer("[");
        for (String string : list)
        {
            buffer.append(string).append(", ");
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * A negative modifiedSince, or zero together with logIndexMissing(), triggers a full reindex
     * followed by the history check. Otherwise the history agent is brought up to date first, and
     * then the resources modified between modifiedSince and the task timestamp are processed and
     * timed. Errors go to the throttled log.
     */
    private int performConsistencyCheck(ConsistencyCheckTask task)
    {
        int total = 0;

        if (task.isCanceled())
            return total;

        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Performing concistency check, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
        try
        {
            IndexingContext context = indexingService.getIndexingContext();
            long startOfLogging = System.currentTimeMillis();

            long since = task.modifiedSince();
            if ((since < 0) || (since == 0 && logIndexMissing()))
            {
                total += reindex(null, task);
                total += performHistoryConsistencyCheck(task, context);
                return total;
            }

            total += performHistoryConsistencyCheck(task, context);

            long until = task.timestamp();
            
            long indexingStart = System.currentTimeMillis();
            total += processModifiedResources(since, until, startOfLogging, context, indexingService.inCluster, task);
            long indexingTime = System.currentTimeMillis() - indexingStart;
            counterService.incrementCounter(indexingTimeCounter, indexingTime);
        }
        catch (Exception e)
        {
            logResourceProcessingException(e);
        }
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Done performing concistency check");

        return total;
    }

    /**
     * Processes the window from modifiedSince to the task timestamp that poll set up. The change
     * marker is adopted only when processing finished without an exception, so a failed poll
     * retries from the same marker. The elapsed time is counted even on failure.
     */
    private int performPolling(PollingTask task)
    {
        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Performing polling since=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.modifiedSince())) + " until=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));

        int total = 0;

        if (task.isCanceled())
            return total;
        
        long indexingStart = System.currentTimeMillis();
        try
        {
            IndexingContext context = indexingService.getIndexingContext();

            long since = task.modifiedSince();
            long until = task.timestamp();

            total += processModifiedResources(since, until, -1, context, indexingService.inCluster, task);
            lastKnownChangeInfo = task.getChangeInfo();
        }
        catch (Exception e)
        {
            logResourceProcessingException(e);
        }
        finally
        {
            if (indexingLog.isDebugEnabled())
                indexingLog.debug("Done performing polling");
        }
        long indexingTime = System.currentTimeMillis() - indexingStart;
        counterService.incrementCounter(indexingTimeCounter, indexingTime);
        return total;
    }

    /**
     * Logs when nothing has been logged yet, when more than 60 seconds have passed, or when the
     * root-cause message differs. The same message at 0 s and 30 s is logged once; at 61 s it is
     * logged again. A null root message is stored as null, so the next error is always logged.
     */
    private void logResourceProcessingException(Exception e)
    {
        if (lastLoggedException == null ||
            (lastLoggedTime+60*1000) < System.currentTimeMillis() ||
             !lastLoggedException.equals(deepestCausedBy(e).getMessage())) {
            indexingService.getLog().error(Messages.getServerString("LiveIndexAgent.ErrorProcessingModifiedResource"), e); //$NON-NLS-1$
            lastLoggedTime = System.currentTimeMillis();
            lastLoggedException = deepestCausedBy(e).getMessage();
        }
    }
    
    /**
     * Walks getCause down to the root cause, stopping when a throwable reports itself as its own
     * cause.
     */
    private Throwable deepestCausedBy(Throwable e) {
        Throwable result = e;
        Throwable causedBy = result.getCause();
        while (causedBy != null && causedBy != result) {
            result = causedBy;
            causedBy = result.getCause();
        }
        return result;
    }

    /**
     * Pages through the items modified between since and until, 250 handles at a time, and
     * processes them in query order. For each item it skips duplicates at the starting boundary,
     * records unowned and non-indexed items as processed, and defers indexing rules that share a
     * timestamp with the last live resource; everything else goes to processResource. During
     * migration the query returns only reindex requests. Returns the number of fetched slots.
     */
    private int processModifiedResources(long since, long until, long startOfLogging, IndexingContext context, boolean processChanges, ConsistencyCheckTask task) throws TeamRepositoryException
    {
        int total = 0;
        IItemQuery getModifiedResourcesQuery = isMigrationInProgress() ? 
                Queries.getAllReindexRequestsModifiedBetweenQuery() : 
                Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenQuery(processChanges);
        
        int numberOfProcessedResources = 0;

        // Captured before any progress is made, because only items at exactly the starting
        // timestamp can already have been handled by the previous run.
        long originalTimestamp = lastProcessedTimestamp;

        long lastLiveResourceTimestamp = -1;
        long timestampToReindex = -1;
        
        List<IItemHandle> handleList = new ArrayList<IItemHandle>(250);
		IAuditableHandle[] blockHandles= null;
		Object[] betweenParams = new Object[] {new Timestamp(since), new Timestamp(until)};
        long startDbQuery = System.currentTimeMillis();
    	IItemQueryResult queryResult = serverQueryService.queryItems(getModifiedResourcesQuery, betweenParams);
    	
    	int size;
		// The expected size for startBulk is counted only in bulk mode; otherwise 0 is passed.
		if (AbstractIndexAgent.bulk){
			size = Queries.count(serverQueryService, Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenCount(processChanges), betweenParams);
		}else size=0;
		long dbQuery = System.currentTimeMillis() - startDbQuery;
		counterService.updateCounter(dbQueryCounter, dbQuery);
		
        try
        {
            startBulk(size);
            currentWorkAmount = 0;

            long lastBacklogCountTimeStamp = 0;
            while (queryResult.hasNext())
            {
            	long startHandleQueryResult = System.currentTimeMillis();
            	handleList.clear();
            	int i;
            	for (i=0; (queryResult.hasNext() && (i<250) ); i++){
            		handleList.add(queryResult.nextHandle());
            	}
            	int pageSize = handleList.size();
            	IAuditableHandle[] handles;
            	if (pageSize==250){
            		if (blockHandles == null)
            			blockHandles = new IAuditableHandle[250];
            		handles = blockHandles;
            	}else{
            		handles = new IAuditableHandle[pageSize];
            	}
            	handleList.toArray(handles);
            	
                // Estimates the backlog. A short first block is the whole result. Otherwise each
                // block counts the items between the previous newest timestamp plus one and the
                // current newest: with lastProcessedTimestamp at 1000 and the newest at 5000, the
                // first count covers 1001 to 5000, and the next block starts from 5001.
                if (lastBacklogCountTimeStamp == 0 && pageSize != 250){
                	// the first query result is less than a blocksize, so it is the whole backlog
                    currentWorkAmount = pageSize;
                }else {
                	if (lastBacklogCountTimeStamp == 0)
                    {
                        // backlog size is unknown, we need to count.
                        lastBacklogCountTimeStamp = lastProcessedTimestamp;
                    }
                    // betweenParams is reused here; the main query and the bulk count have already
                    // consumed the original window.
                    betweenParams[0] = new Timestamp(lastBacklogCountTimeStamp + 1);
                    long lastResourceTimeStamp = Queries.queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequestSince(serverQueryService, resourceService, lastBacklogCountTimeStamp + 1);
                    if (lastResourceTimeStamp > 0) lastBacklogCountTimeStamp = lastResourceTimeStamp;
                    		
                    betweenParams[1] = new Timestamp(lastBacklogCountTimeStamp);
                    // No count is made when the window is empty, meaning no resource newer than
                    // the last counted time was found.
                    if (((Timestamp) betweenParams[1]).after((Timestamp) betweenParams[0])) {
                    	
                    	int backlog = Queries.count(serverQueryService, Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenCount(processChanges), betweenParams);                    
                    	currentWorkAmount +=  backlog;
                    }
                }

                counterService.updateCounter(dbQueryCounter, System.currentTimeMillis() - startHandleQueryResult);

                IndexingContext indexingContext = indexingService.getIndexingContext();

                long startFetchResource = System.currentTimeMillis();
                
                org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
                HashSet<String> storageAreaFilter = null;
                int storageAreaFilterCount = 0;
                // Outside debug mode indexingLog is set to null, and the later null checks stand
                // for "debug enabled". The skipped-area set is rebuilt for each block.
                if (indexingLog.isDebugEnabled())
                {
                    indexingLog.debug("Fetching " + handles.length + " resources");
                    storageAreaFilter = new HashSet<String>();
                }
                else
                {
                    indexingLog = null;
                    storageAreaFilter = null;
                }

                IItem[] resources = fetchStates(handles);

                counterService.updateCounter(fetchResourceCounter, System.currentTimeMillis() - startFetchResource);
                for (int j = 0; j < resources.length; j++)
                {
                    if (task.isCanceled())
                    {
                        if (indexingLog != null)
                            indexingLog.debug("Skipping resource - Task canceled");
                        return total;
                    }
                    IResource r = (IResource)resources[j];
                    if (r == null)
                    {
                        if (indexingLog != null)
                            indexingLog.debug("Skipping resource - Null resource found, item was " + handles[j]);
                        currentWorkAmount--;
                        continue;
                    }

                    String revisionURI = HttpResourceUtil.getRevisionURI(r);
                    long modified = r.modified().getTime();
                    // Recorded before the skip checks, so every item seen, including skipped ones,
                    // updates lastReceivedTimestamp.
                    lastReceivedTimestamp = modified;
                    
                    // The query window includes since, so an item at exactly the starting
                    // timestamp that the previous run already processed is skipped.
                    if (modified == originalTimestamp && alreadyProcessed(modified, revisionURI))
                    {
                        if (indexingLog != null)
                            indexingLog.debug("Skipping resource - Already processed " + revisionURI);
                        currentWorkAmount = currentWorkAmount - 1;
                        continue;
                    }
                    if (!belongsToThisAgent(r, indexingContext))
                    {
                        if (indexingLog != null)
                            indexingLog.debug("Skipping resource - Doesn't belong to this agent " + revisionURI);
                        // Items that are not indexed still advance lastProcessedTimestamp, so they
                        // are not fetched again after a restart.
                        setLastProcessedTimestamp(modified, revisionURI);
                        currentWorkAmount = currentWorkAmount - 1;
                        continue;
                    }

                    if (!context.shouldIndex(revisionURI, scope()))
                    {
                        if (indexingLog != null)
                        {
                            storageAreaFilterCount++;
                            String storageAreaPrefix = context.storageAreaPrefix(revisionURI);
                            if (storageAreaFilter.add(storageAreaPrefix)) // log each skipped storage area only once per block
                                indexingLog.debug("Skipping resource - Storage area says resources should not be indexed, storage area is " + storageAreaPrefix);
                        }
                        setLastProcessedTimestamp(modified, revisionURI);
                        currentWorkAmount = currentWorkAmount - 1;
                        continue;
                    }

                    // Indexing rules resources must be indexed last, so when processing resources that have the same
                    // modified flag, process non-indexing rule resources first
                    // and only then process the rules that were previously seen.
                    if (lastLiveResourceTimestamp == modified)
                    {
                        // Once a rule has been deferred for this timestamp, every later item with
                        // the same timestamp is skipped, because reindex for that timestamp covers
                        // them. Example: A(t=5), rule R(t=5), B(t=5), C(t=6) gives A processed, R
                        // deferred, B skipped, then reindex(5) runs before C.
                        if (timestampToReindex != -1)
                        {
                            if (indexingLog != null)
                                indexingLog.debug("Skipping resource - Resource has same timestamp as indexing rule " + revisionURI);
                            currentWorkAmount--;
                            continue;
                        }

                        // A resource whose content type starts with the indexer type counts as an
                        // indexing rule and sets the timestamp to reindex.
                        if (r.getContentType() != null && r.getContentType().startsWith(ContentTypes.CT_APP_INDEXER))
                        {
                            if (indexingLog != null)
                                indexingLog.debug("Skipping resource - Indexing rule has same timestamp as last resource" + revisionURI);
                            timestampToReindex = modified;
                            currentWorkAmount--;
                            continue;
                        }
                    }
                    else
                    {
                        // timestampToReindex != -1 so we've finished to handle all resources from indexing rules that were modified on modifyDate
                        // now process rules that were modified on modifyDate
                        if (timestampToReindex != -1)
                        {
                            // The first item with a new timestamp triggers the deferred reindex:
                            // first the rules, then the other items modified at that timestamp.
                            total += reindex(timestampToReindex, context, task);
                            timestampToReindex = -1;
                        }
                        lastReceivedTimestamp = modified;
                    }

                    // Items that reach processing go through processResource, which also advances
                    // lastProcessedTimestamp unless the task was canceled.
                    processResource(r, revisionURI, modified, context, processChanges, task);
                    numberOfProcessedResources++;
                    // Archived items do not move lastLiveResourceTimestamp, so a deletion never
                    // opens a deferral group.
                    if (!r.isArchived())
                        lastLiveResourceTimestamp = modified;
                }
                if (indexingLog != null && storageAreaFilterCount != 0)
                {
                    indexingLog.debug("Skipping resource - Storage area says resources should not be indexed, skipped " + storageAreaFilterCount + " resources");
                }
                total += resources.length;
            }
        }
        finally
        {
            commitBulk();
            queryResult.close();
        }
        // Do not forget to reindex rules that were modified on the last date (if the iterator ended by a modifyDate matching the last resources and rules ...)
        if (timestampToReindex != -1)
        {
            // Covers a deferral group that was still open when the query ran out of items.
            total += reindex(timestampToReindex, context, task);
            timestampToReindex = -1;
        }
        // Polling and nested change processing pass -1, so the summary log and processedResources
        // are updated only for consistency checks.
        if (startOfLogging != -1)
        {
            if (numberOfProcessedResources > 0)
            {
                if (isConsumerPrivate())
                    indexingService.getLog().info(NLS.bind(Messages.getServerString("LiveIndexAgent.IndexProcessingPrivate"), numberOfProcessedResources, agentName(), System.currentTimeMillis() - startOfLogging));
                else
                    indexingService.getLog().info(NLS.bind(Messages.getServerString("LiveIndexAgent.IndexProcessing"), numberOfProcessedResources, agentName(), name, System.currentTimeMillis() - startOfLogging));
            }
            
            processedResources = numberOfProcessedResources;
        }


        return total;
    }

    /**
     * Clears the internal tables with reset and rebuilds every index without first deleting the
     * stored ones. Errors are logged and the work done so far is returned.
     */
    private int performCrashRecovery(Task task)
    {
        int total = 0;

        if (task.isCanceled())
            return total;
        try
        {
            // rebuilding all indexes: reset internal hash tables
            reset();
            hasReindexed = true;
            total += createAllIndexes(null, task);
        }
        catch (Exception e)
        {
            indexingService.getLog().error("", e);
        }

        return total;
    }

    /**
     * A URI that should not be indexed counts as done (1). Cancellation returns 0. A failure is
     * logged but still reports 1, so the task is treated as consumed.
     */
    private int performCreate(Task task)
    {
        try
        {
            String resourceURI = task.resourceURI();
            IndexingContext context = indexingService.getIndexingContext();
            if (!context.shouldIndex(resourceURI, scope()))
                return 1;

            IResource r = context.getResource(resourceURI);

            if (!task.isCanceled())
            {
                createIndex(r, task);
            }
            else
                return 0;
        }
        catch (Exception e)
        {
            indexingService.getLog().warn(Messages.getServerString("AbstractIndexAgent.ErrorCreatingIndex"), e); //$NON-NLS-1$
        }
        return 1;
    }

    /**
     * Passes isArchived as true, so deleting a storage-area URI that should be indexed drops all
     * of its indexes. Errors are logged and reported as 0.
     */
    private int performDelete(Task task)
    {
        try
        {
            String resourceURI = task.resourceURI();
            return deleteResourceOrStorageAreaIndex(resourceURI, null, true, task);
        }
        catch (Exception e)
        {
            indexingService.getLog().warn(Messages.getServerString("AbstractIndexAgent.ErrorDeletingIndex"), e); //$NON-NLS-1$
        }

        return 0;
    }

    /**
     * Replays the baselines and reindex requests between the history agent's progress (clamped to
     * 0) and this agent's progress, so the history agent catches up with the live index. If this
     * agent has processed nothing (progress 0 or less) there is nothing to replay. Archived
     * baselines become delete requests and others become update requests.
     */
    private int performHistoryConsistencyCheck(ConsistencyCheckTask task, IndexingContext context) throws TeamRepositoryException, SAXException, ParserConfigurationException, IOException
    {
        int total = 0;
        long start = historyAgent.lastProcessedTimestamp;
        if (start < 0)
            start = 0;

        long end = lastProcessedTimestamp;
        if (end <= 0)
            return total;
        
        IItemQuery getModifiedBaselinesQuery = Queries.getAllJFSBaselinesOrReindexRequestsModifiedBetween();
        Object[] betweenParams = new Object[] {new Timestamp(start), new Timestamp(end)};
		List<IItemHandle> handleList = new ArrayList<IItemHandle>(250);
		IAuditableHandle[] blockHandles= null;
    	IItemQueryResult queryResult = serverQueryService.queryItems(getModifiedBaselinesQuery, betweenParams);
    	
    	int size;
		if (AbstractIndexAgent.bulk){
			size = Queries.count(serverQueryService, Queries.getAllJFSBaselinesOrReindexRequestsModifiedBetweenCount(), betweenParams);
		}else size=0;
        try
        {
            historyAgent.startBulk(size);
            while (queryResult.hasNext())
            {
            	handleList.clear();
            	int i;
            	for (i=0; (queryResult.hasNext() && (i<250) ); i++){
            		handleList.add(queryResult.nextHandle());
            	}
            	int pageSize = handleList.size();
            	IAuditableHandle[] handles;
            	if (pageSize==250){
            		if (blockHandles == null)
            			blockHandles = new IAuditableHandle[250];
            		handles = blockHandles;
            	}else{
            		handles = new IAuditableHandle[pageSize];
            	}
            	handleList.toArray(handles);
                
                IItem[] resources = fetchStates(handles);
                for (int j = 0; j < resources.length; j++)
                {
                    if (task.isCanceled())
                    {
                        return total;
                    }
                    IResource r = (IResource) resources[j];
                    if (r == null)
                        continue;

                    String revisionURI = HttpResourceUtil.getRevisionURI(r);
                    long modified = r.modified().getTime();

                    // Only at exactly the history agent's starting timestamp can an item already
                    // have been processed.
                    if (modified == start && historyAgent.alreadyProcessed(modified, revisionURI)) // already processed
                        continue;

                    // Unowned items advance only the history agent's progress marker.
                    if (!belongsToThisAgent(r, context))
                    {
                        historyAgent.setLastProcessedTimestamp(modified, revisionURI);
                        continue;
                    }

                    if (revisionURI.startsWith("baselines/"))
                    {
                        if (r.isArchived())
                            historyAgent.request(Task.newBaselineDelete(r.getUri(), modified));
                        else
                            historyAgent.request(Task.newBaselineUpdate(r.getUri(), modified));
                    }
                    else if (start != 0 && revisionURI.startsWith("reindex/"))
                    {
                        InputStream inputStream = null;
                        try
                        {
                            inputStream = context.contentAsInputStream(r);
                            ReindexRequest reindexRequest = new ReindexRequest(inputStream, "UTF-8", context, context.getRepositoryJPI());
                            String requestNodeId = reindexRequest.getClusterNode();
                            // A request with no cluster node applies to every node; otherwise it
                            // runs only on the node it names.
                            if (requestNodeId == null || indexingService.isLocalNodeId(requestNodeId))
                            {
                                if (reindexRequest.getBaselineScope() != null)
                                {
                                    // The index scope is a bit mask. When it shares no bit with
                                    // this agent's scope, the history agent still receives a
                                    // request, with an empty baseline list.
                                    if ((reindexRequest.getIndexScope() & scope()) != 0) 
                                        historyAgent.request(Task.newBaselineReindex(r.getUri(), reindexRequest.getBaselineScope(), modified));
                                    else
                                        historyAgent.request(Task.newBaselineReindex(r.getUri(), new String[0], modified));
                                }
                            }
                        }
                        finally
                        {
                            close(inputStream);
                        }
                    }
                }
                total += resources.length;
            }
        }
        finally
        {
            historyAgent.commitBulk();
            queryResult.close();
        }
        return total;
    }

    /**
     * Migrates the indexes from the last persisted version and then runs a consistency check with
     * the same task. If migration throws, the task is marked for crash recovery and a full reindex
     * replaces the consistency check.
     */
    private int performMigration(MigrationTask task)
    {
        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Performing index migration, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
        try
        {
            int total = 0;
            try
            {
                total += indexMigration(task.lastPersistedVersion(), task);
            }
            catch (Exception e)
            {            
                indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorDuringIndexMigration"),  e));
                task.setCrashRecovery(true);
                return total+reindex(null, task);
            }
            total += performConsistencyCheck(task);
            return total;
        }
        finally
        {
            if (indexingLog.isDebugEnabled())
                indexingLog.debug("Done performing index migration");
        }
    }

    private int performReindex(ReindexTask reindexTask)
    {
        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Performing reindex, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(reindexTask.timestamp())));
        try
        {
            // A null storage-area list rebuilds the whole repository.
            return reindex(reindexTask.storageAreaLocations, reindexTask);
        }
        finally
        {
            if (indexingLog.isDebugEnabled())
                indexingLog.debug("Done performing reindex");
        }
    }

    /**
     * Works like performCreate but calls updateIndex. A skipped URI counts as 1, cancellation as
     * 0, and a logged failure as 1.
     */
    private int performUpdate(Task task)
    {
        try
        {
            IndexingContext context = indexingService.getIndexingContext();
            String resourceURI = task.resourceURI();
            if (!context.shouldIndex(resourceURI, scope()))
                return 1;
            IResource r = context.getResource(resourceURI);
            if (!task.isCanceled())
            {
                updateIndex(r, task);
            }
            else
                return 0;
        }
        catch (Exception e)
        {
            indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorDuringUpdating"), e));
        }
        return 1;
    }

    @Override
    protected boolean poll()
    {
        String lastChangeInfo = null;
        try
        {
            // A null marker without an error means nothing changed since lastKnownChangeInfo, so
            // no task is queued and false is returned.
            lastChangeInfo = getLastChangeInfo();
            if (lastChangeInfo == null)
                return false;
        }
        catch (TeamRepositoryException e)
        {
            // continue, we will poll
        }
        // The window always starts at lastProcessedTimestamp. After an error it ends at the
        // current time with no marker; otherwise it ends at the marker's timestamp, and the marker
        // is carried in the task for performPolling to adopt.
        if (lastChangeInfo == null)
            POLLING.reset(lastProcessedTimestamp, getCurrentTimeMillis(), null);
        else
            POLLING.reset(lastProcessedTimestamp, pollingService.getTimestamp(lastChangeInfo), lastChangeInfo);
        request(POLLING);
        return true;
    }

    /**
     * Default hooks that do no work and return 0; cleanup and compaction tasks report whatever
     * subclasses return from them.
     */
    protected int cleanUpUnusedVersion(){
    	return 0; // 0 job done
    }
    
    protected int indexesCompaction(){
    	return 0; // 0 job done
    }

    private int performCleanUpUnusedVersions(){
    	return cleanUpUnusedVersion();
    }
    
    private int performIndexCompaction(){
    	return indexesCompaction();
    }

    /**
     * Parses the resource content as RDF/XML, using the resource's frontside URI as the default
     * subject and its character encoding. The borrowed XML reader is returned to the pool and the
     * stream closed even if parsing fails.
     */
    private Model readRdfXml(IResource r) throws ParserConfigurationException, SAXException, IOException
    {
        IndexingContext context = indexingService.getIndexingContext();

        InputStream input = null;
        XMLReader reader = null;
        try {
            reader = context.getReaderPool().getReader();
            String defaultSubject = context.frontsideResourceURI(r.getUri());
            input = context.contentAsInputStream(r);
            String encoding = r.getContent().getCharacterEncoding();

            return RDFUtil.readRDFXml(input, defaultSubject, encoding, reader);
        }
        finally 
        {
            context.getReaderPool().returnReader(reader);
            close(input);
        }
    }

    /**
     * Dispatches on the revision URI prefix. Storage areas are deleted when archived and updated
     * otherwise; baselines are deleted or updated and forwarded to the history agent; change
     * records can trigger reprocessing of an earlier window; reindex requests rebuild their
     * storage areas. Storage and baseline work is skipped during migration. Failures are logged,
     * and unless the task was canceled the resource is then marked as processed.
     */
    private void processResource(IResource r, String revisionURI, long modified, IndexingContext context, boolean processChanges, ConsistencyCheckTask task)
    {
        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Processing resource modified=" + DateFormatterUtil.formatTimeXSD(new Timestamp(modified)) + " revisionURL=" + revisionURI);

        long atomicStart = System.currentTimeMillis();

        try
        {
            if (revisionURI.startsWith("storage/"))
            {
                if (!isMigrationInProgress())
                {
                    // Whether an unarchived area should be indexed is not checked here;
                    // updateIndex runs for it directly.
                    boolean isArchived = r.isArchived();
                    // note that we are not trying to determine whether the unarchiving storage area should be indexed.
                    if (isArchived)
                    {
                        deleteResourceOrStorageAreaIndex(r.getUri(), r, isArchived, task);
                    }
                    else
                    {
                        updateIndex(r, task);
                    }
                }
            }
            else if (revisionURI.startsWith("baselines/"))
            {
                if (!isMigrationInProgress())
                {
                    if (r.isArchived())
                        deleteBaseline(r, task);
                    else
                        updateBaseline(r, task);
                }
            }
            else if (processChanges && r.isApplicationStorageArea() && revisionURI.startsWith("changes/"))
            {
                // Reads the change record's commitStarted value. If the commit started before
                // lastProcessedTimestamp, the window from commitStarted to lastProcessedTimestamp
                // is processed again, for example 900 to 1000. processChanges is false there, so
                // change records are not followed recursively.
                Model model = readRdfXml(r);
                Property commitStartedProp = model.getProperty("http://jazz.net/xmlns/foundation/1.0/", "commitStarted");
                Statement commitStartedStatement = model.getProperty(null, commitStartedProp);
                if (commitStartedStatement != null)
                {
                    long commitStarted = commitStartedStatement.getLong();
                    if (commitStarted < lastProcessedTimestamp)
                    {
                        processModifiedResources(commitStarted, lastProcessedTimestamp, -1, context, false, task);
                    }
                }
            }
            else if (revisionURI.startsWith("reindex"))
            {
                // The prefix has no trailing slash here, so any revision URI starting with
                // "reindex" takes this branch.
                InputStream inputStream = null;
                try
                {
                    inputStream = context.contentAsInputStream(r);
                    ReindexRequest reindexRequest = new ReindexRequest(inputStream, "UTF-8", context, context.getRepositoryJPI());
                    String requestNodeId = reindexRequest.getClusterNode();
                    if (requestNodeId == null || indexingService.isLocalNodeId(requestNodeId))
                    {
                        // When the request's scope includes ours, its storage areas are rebuilt,
                        // the named baselines' descriptions are updated, and the history agent is
                        // asked to reindex those baselines unless it already processed this item.
                        // When the scope excludes ours, the history agent still receives a request
                        // with an empty baseline list.
                        if ((reindexRequest.getIndexScope() & scope()) != 0)
                        {
                            reindex(reindexRequest.getStorageAreaScope(), task, r);
                            if (reindexRequest.getBaselineScope() != null)
                                updateBaselineDescriptions(reindexRequest.getBaselineScope(), task);
                            if (!historyAgent.alreadyProcessed(modified, revisionURI))
                                historyAgent.request(Task.newBaselineReindex(r.getUri(), reindexRequest.getBaselineScope(), modified));
                        }
                        else if (!historyAgent.alreadyProcessed(modified, revisionURI))
                            historyAgent.request(Task.newBaselineReindex(r.getUri(), new String[0], modified));
                    }
                }
                finally
                {
                    close(inputStream);
                }
            }
        }
        catch (Exception e)
        {
            indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex"), r.getUri()), e); //$NON-NLS-1$
        }

        // Stats are updated even after a failure. On cancellation the progress marker is left
        // unchanged, so the resource is handled again next time.
        updateStats(atomicStart, 1);

        if (task.isCanceled())
            return;
        setLastProcessedTimestamp(modified, revisionURI);
        currentWorkAmount = currentWorkAmount - 1;
    }

    /**
     * Processes every item modified at exactly timestampToReindex through processResource, with
     * change records not followed. The count is added to the work estimate and to startBulk.
     * inReindex suppresses the per-change counters while this runs. A warning is logged when the
     * query returned handles but every fetched state was null.
     */
    private int reindex(long timestampToReindex, IItemQuery getModifiedOnResourcesQuery, IDataQuery getCount, IndexingContext context, ConsistencyCheckTask task) throws TeamRepositoryException
    {
        int total = 0;

        Object[] parms = new Object[] {new Timestamp(timestampToReindex)};
        int count = Queries.count(serverQueryService, getCount, parms);
        currentWorkAmount += count;
        ItemResultWrapper result = new ItemResultWrapper(serverQueryService.queryItems(getModifiedOnResourcesQuery, parms));
        try
        {
            inReindex = true;
            // Starts true only if the query had results, and the first non-null resource clears
            // it.
            boolean warnIfNothingGotIndexed = result.hasNext();
            IAuditableHandle[] itemHandles = new IAuditableHandle[QUERY_MAX_AT_ONCE];

            startBulk(count);
            while (result.hasNext())
            {
                IItemHandle[] remainingItems = result.nextHandles(itemHandles);
                if (remainingItems != itemHandles)
                {
                    int size = remainingItems.length;
                    itemHandles = new IAuditableHandle[size];
                    System.arraycopy(remainingItems, 0, itemHandles, 0, size);
                }
                
                IItem[] resources = fetchStates(itemHandles);
                
                for (int i = 0; i < resources.length; i++)
                {
                    if (task.isCanceled())
                    {
                        return total;
                    }
                    IResource r = (IResource)resources[i];
                    if (r == null)
                        continue;
                    warnIfNothingGotIndexed = false;

                    if (belongsToThisAgent(r, context))
                    {
                        long modified = r.modified().getTime();
                        String revisionURI = HttpResourceUtil.getRevisionURI(r);
                        processResource(r, revisionURI, modified, context, false, task);
                    }
                }

                // Counts the length of the handle array, including null and unowned slots.
                total += itemHandles.length;
            }
            if (warnIfNothingGotIndexed)
                indexingService.getLog().warn(Messages.getServerString("LiveIndexAgent.NullItemHandleInReindex")); //$NON-NLS-1$

        }
        finally
        {
            commitBulk();
            inReindex = false;
            result.close();
        }

        return total;
    }

    // reindex jfs resources according to their (newly added) data query indexing rules 
    private int reindex(long timestampToReindex, IndexingContext context, ConsistencyCheckTask task) throws TeamRepositoryException
    {
        // Rebuilds the items modified at one timestamp in two passes: the indexing-rule resources
        // first, then the non-rule resources, baselines and reindex requests.
        org.apache.commons.logging.Log indexingLog = indexingService.getIndexingServiceLog();
        if (indexingLog.isDebugEnabled())
            indexingLog.debug("Performing reindex (indexing rule change) of resources modified on " + DateFormatterUtil.formatTimeXSD(new Timestamp(timestampToReindex)));
        try
        {
            int total = reindex(timestampToReindex, Queries.getAllJFSIndexingRuleResourcesModifiedOn(), Queries.getAllJFSIndexingRuleResourcesModifiedOnCount(), context, task);
            total += reindex(timestampToReindex, Queries.getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOn(), Queries.getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOnCount(), context, task);
            return total;
        }
        finally
        {
            indexingLog.debug("Done performing reindex (indexing rule change)");
        }

    }

    private int reindex(String[] storageAreas, Task task)
    {
        // Finds the reindex request resource so the rebuild can mark it as processed when it
        // finishes.
        IResource reindexResource = getReindexResource(task);
        return reindex(storageAreas, task, reindexResource);
    }

    private int reindex(String[] storageAreas, Task task, IResource reindexResource)
    {
        int worked = 0;
        try
        {
            // When a connection cannot be made, nothing is rebuilt, but the finally block still
            // re-enables the history agent and may advance progress.
            if (cannotConnect())
                return worked;
            long start = System.currentTimeMillis();
            // The empty-index kinds skip the start log, the history-agent pause and the deletion.
            // The initial empty index also skips the stop log.
            boolean notInitialEmptyIndex = task.kind() != Task.K_INITIAL_EMPTY_INDEX;
            boolean notEmptyIndex = task.kind() != Task.K_EMPTY_INDEX;
            // Clear the indexingContext frontSideURLCache before rebuilding the indexes
            indexingService.getIndexingContext().clearFrontSideURLCache(null);
            if (notInitialEmptyIndex && notEmptyIndex)
            {
                logReindexStart();                
                // The history agent is paused until its current task ends, so it does not run
                // while the indexes are deleted and rebuilt.
                getHistoryAgent().disableAndWaitForCurrentTaskCompletion(false);
                worked += deleteAllIndexes(storageAreas, task);
            }
            hasReindexed = true;
            inReindex = true;

            worked += createAllIndexes(storageAreas, task);
            if (!task.isCanceled())
            {
                long time = System.currentTimeMillis() - start;
                if (notInitialEmptyIndex)
                    logReindexStop(time);
                // Converts milliseconds to seconds for the reindex counter, so 12500 ms records
                // 12.5.
                double timeInSec = ((double)time) / 1000;
                counterService.updateCounter(reindexCounter, timeInSec);
            }
        }
        finally
        {
            // Runs in every case, so the history agent is re-enabled and inReindex cleared even
            // after an error. Progress moves to the request resource's time only when the task was
            // not canceled.
            inReindex = false;
            getHistoryAgent().enable();
            if (!task.isCanceled() && reindexResource != null)
                setLastProcessedTimestamp(reindexResource.modified().getTime(), HttpResourceUtil.getRevisionURI(reindexResource));
        }
        return worked;
    }

    /**
     * Queues a cleanup on each agent, stamped with that agent's own progress timestamp.
     */
    public void requestCleanUpUnusedVersions(){
    	historyAgent.request(Task.newCleanUpUnusedVersionTask(null, getHistoryAgent().lastProcessedTimestamp));
    	request(Task.newCleanUpUnusedVersionTask(null, lastProcessedTimestamp));
    }
    
    public void requestIndexesCompaction(){
    	historyAgent.request(Task.newIndexesCompactionTask(null, getHistoryAgent().lastProcessedTimestamp));
    	request(Task.newIndexesCompactionTask(null, lastProcessedTimestamp));
    }

    /**
     * Without storage areas or without a request resource, a full reindex is queued. A local
     * request with an empty baseline list also stops the history agent (clear, persist,
     * disconnect). A null or non-empty baseline list queues a baseline reindex and adds the
     * baseline count to the estimate; null also clears and re-enables the history agent. With both
     * storage areas and a resource, nothing is queued here. Any request resource is recorded as a
     * change with the polling service.
     */
    public void requestReindex(ReindexRequest reindexRequest, IResource requestResource) throws TeamRepositoryException
    {
        String[] storageAreas = reindexRequest.getStorageAreaScope();
        String[] baselines = reindexRequest.getBaselineScope();
        // if baselines == null then all baseline are reindexed
        // if baselines = {} then no baseline is reindexed
        // if baselines = {...} then these baselines are reindexed

        if (storageAreas == null || requestResource == null)
        {
            if (isLocalRequest() && (baselines != null && baselines.length == 0))
            {
                historyAgent.deleteAllPending();
                historyAgent.persist();
                historyAgent.disconnect();
            }


            String reindexUri;
            long modified;
            if (requestResource != null)
            {
                reindexUri = requestResource.getUri();
                modified = requestResource.getModified().getTime();
            }
            else
            {
                reindexUri = null;
                // With no request resource, the current time stamps the reindex and baseline
                // tasks.
                modified = System.currentTimeMillis();
            }
            request(Task.newReindex(reindexUri, storageAreas, modified));
            if (baselines == null || baselines.length > 0)
            {
                if (baselines == null)
                {
                    historyAgent.deleteAllPending();
                    historyAgent.enable();
                }
                currentWorkAmount += historyAgent.getAllBaselineResourcesCount(baselines, modified);
                request(Task.newBaselineReindex(reindexUri, baselines, modified));
            }
        }
        if (requestResource != null)
        {
            pollingService.recordChange(requestResource, getConsumerKey());
        }

    }
    
    /**
     * Start the index agents for the published live indexes
     * 
     * @param log - flag to indicate whether we should log the start message or not
     */
    public void resume(boolean log)
    {
        // Each step is done on the history agent first and then on this agent: prepare, connect,
        // initialize, restart. Only this agent's restart receives the log flag.
        historyAgent.prepareIndexForReconnection();
        prepareIndexForReconnection();
        historyAgent.connect();
        connect();
        historyAgent.initialize();
        initialize();
        historyAgent.restart(false);
        restart(log);
    }

    public synchronized void startIndexingIfNeeded()
    {
        // Resumes only when no processing thread exists and the indexing service is not suspended,
        // so repeated calls do not start a second thread.
        if (processingThread == null && !indexingService.isSuspended())
        {
            resume(true);
        }
    }
    
    public void stop(boolean isSupended)
    {
        historyAgent.stopUnusedVersionsCleanUp();
        stopUnusedVersionsCleanUp();
        // A true flag means the agents are already suspended, so the queues are not cleared,
        // persisted and disconnected a second time.
        if (!isSupended) {
        	suspend();
        }
        historyAgent.stopProcessingThread();
        stopProcessingThread();
    }
    
    public void suspend()
    {
        // Clears pending tasks, persists state and disconnects, each step on the history agent
        // before this agent.
        historyAgent.deleteAllPending();
        deleteAllPending();
        historyAgent.persist();
        persist();
        historyAgent.disconnect();
        disconnect();
    }

    /**
     * Replaces the baseline's entry by deleting it and creating it again, then asks the history
     * agent to update the baseline unless it already processed this modified time and revision.
     * Returns 1, or 0 when canceled.
     */
    private int updateBaseline(IResource baselineResource, Task task)
    {
        if (task.isCanceled())
            return 0;
        currentWorkAmount++;
        deleteIndex(baselineResource, task);
        createIndex(baselineResource, task);
        currentWorkAmount--;

        long modified = baselineResource.modified().getTime();
        if (!historyAgent.alreadyProcessed(modified, HttpResourceUtil.getRevisionURI(baselineResource)))
            historyAgent.request(Task.newBaselineUpdate(baselineResource.getUri(), modified));
        return 1;
    }

    /**
     * baselineLocations must not be null. Missing or unowned baselines are skipped, and a lookup
     * failure is logged for that location while the loop continues.
     */
    private void updateBaselineDescriptions(String[] baselineLocations, Task task)
    {
        IndexingContext context = indexingService.getIndexingContext();
        for (int i = 0, length = baselineLocations.length; i < length; i++)
        {
            String baselineLocation = baselineLocations[i];
            try
            {
                IResource r = context.getResource(baselineLocation);
                if (r != null && belongsToThisAgent(r, indexingService.getIndexingContext()))
                {
                    updateIndex(r, task);
                }
            }
            catch (TeamRepositoryException e)
            {
                indexingService.getLog().error( "", e);
            }
        }
    }
    
    /**
     * Skipped during a reindex so bulk rebuilds do not count as live deletions; the create and
     * update counters below follow the same rule.
     */
    protected void updateIndexingDeleteCounter(long time)
    {
        if (!inReindex)
        {
            counterService.updateIntegralRangeCounter(indexDeleteCounter, time);
        }
    }

    protected abstract void updateIndex(IResource r, Task task);

    protected void updateIndexingCreateCounter(long time)
    {
        if (!inReindex)
        {
            counterService.updateIntegralRangeCounter(indexCreationCounter, time);
        }
    }

    protected void updateIndexingUpdateCounter(long time)
    {
        if (!inReindex)
        {
            counterService.updateIntegralRangeCounter(indexUpdateCounter, time);
        }
    }

    /**
     * Delay from the resource's database modification time to now.
     */
    protected void updateIndexingDelayCounter(IResource r)
    {
        updateIndexingDelayCounter(r.getModified().getTime());
    }
    
    protected void updateIndexingDelayCounter(long dbModificationTime)
    {
        if (!inReindex)
        {
            long indexingFinishTime = System.currentTimeMillis();
            // For example, a modification at 10000 ms finished at 10250 ms records a delay of 250
            // ms.
            counterService.updateIntegralRangeCounter(indexingDelayCounter, indexingFinishTime - dbModificationTime);
        }
    }

    protected boolean isLocalRequest()
    {
        String resquestURL = indexingService.getRequestRepositoryURL();
        // Only a request URL that starts with the local server prefix counts as local; a null URL
        // counts as not local.
        if (resquestURL != null && resquestURL.startsWith(SERVER_URI_LOCAL))
            return true;
        return false;
    }
}
