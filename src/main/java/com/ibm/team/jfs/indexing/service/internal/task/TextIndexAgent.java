/*
 * Keeps a Lucene text search index of resources up to date by handing each store operation to an
 * ILuceneService, addressed by the integer slot that registering the index returns. Creating an
 * entry runs the text indexers into a FieldCollector and adds the resulting document, deleting
 * removes the document by URI and then calls postDelete on each text indexer for the content type,
 * and updating is a delete followed by a create. Timing counters wrap each of these operations.
 * The public constructor registers the index before building the history agent, and every Lucene
 * call needs luceneService to have been set there.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexerRegistry;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Builds indexes for files and revisions so that they can be searched for.
 * <br><br>
 * Note that a file is indexed differently depending on its content type.
 */
public class TextIndexAgent extends LiveIndexAgent {

    /**
     * Returned by indexerType() to identify this agent's kind of indexer.
     */
    public static final String INDEXER_TYPE = "text"; //$NON-NLS-1$
    private static final String PROGRESS_NAME = "jazz:searchIndexer"; //$NON-NLS-1$
    private static final String INDEX_AGENT_NAME = "text live"; //$NON-NLS-1$

    /**
     * Construct the base live index agent state.
     */
    private TextIndexAgent(HttpIndexingService indexingService, String indexerName, boolean migrationInProgress, String consumerKey) {
        super(indexingService, indexerName, migrationInProgress, consumerKey);
    }

    /**
     * Declared after the private constructor and assigned only by the public one, so it is null
     * until that constructor has finished.
     */
    private ILuceneService luceneService;

    /**
     * Create a Lucene live index agent.
     */
    public TextIndexAgent(HttpIndexingService indexingService, String indexerName, String indexRoot,
            boolean migrationInProgress, String consumerKey) {
        this(indexingService, indexerName, migrationInProgress, consumerKey);
        luceneService = indexingService.getService(ILuceneService.class);
        // The slot returned here is stored in the inherited index field and passed to every
        // luceneService call that follows.
        index = luceneService.registerIndex(indexerName, indexRoot);
        // The history agent gets the next slot, so the two indexes sit at adjacent numbers: a text
        // index at slot 4 puts its history at slot 5.
        historyAgent = new TextHistoryAgent(indexingService, indexerName, luceneService, (index + 1),
                                            migrationInProgress, this);
    }

    protected String agentName() {
        return INDEX_AGENT_NAME;
    }

    public boolean cannotConnect() {
        // True when the Lucene service reports the slot unreachable, or when any bit of
        // CannotConnectMask is set in the problem flag. A set bit alone is enough, even if the
        // service could connect.
        return (luceneService.cannotConnect(getIndex()) || ((indexAgentProblemFlag & IndexAgentProblem.CannotConnectMask) != 0));
    }

    public void connect() {
        luceneService.connect(getIndex());
    }

    public boolean isConnectableIndexes() {
        return luceneService.isConnectableIndexes(getIndex());
    }

    /**
     * Bulk runs need no setup or commit here, because each resource is added to Lucene on its own.
     */
    protected void startBulk(long approximateResourceCount) {
    // nothing to do
    }

    protected void commitBulk() {
    // nothing to do
    }

    protected void createIndex(IResource resource, Task task) {
        long time;
        // A null resource is ignored before any counter is touched.
        if (resource == null)
            return;
        // The delay counter is updated first, so the timed span covers only the createIndex_ call.
        updateIndexingDelayCounter(resource);
        time = System.currentTimeMillis();
        createIndex_(resource, task);
        updateIndexingCreateCounter(System.currentTimeMillis()
            - time);
    }

    private void createIndex_(IResource resource, Task task) {
        long indexResourceTime = System.currentTimeMillis();
        IndexingContext context = indexingService.getIndexingContext();
        // create field collector
        FieldCollector documentFields = new FieldCollector(resource, context);
        // run through the text indexers and add it to the document fields.
        if (!collectFields(documentFields, resource, 0, task, context)) {
            // When field collection fails, any readers the collector opened are closed and nothing
            // is added. The collection-time counter is also left unchanged.
            documentFields.closeAllFieldReaders();
            return;
        }
        // This counter measures only the time spent running the text indexers, not the Lucene add.
        counterService.updateCounter(indexResourceCounter, System.currentTimeMillis() - indexResourceTime);

        // A resource that yields no fields gets no Lucene document at all.
        if (!documentFields.isEmpty()) {
            try {
                long updateIndexTime = System.currentTimeMillis();
                // everything is fine, put the document with the fields in the index.
                luceneService.add(documentFields, resource, getIndex());
                counterService.updateCounter(updateIndexCounter, System.currentTimeMillis() - updateIndexTime);
                // After a successful add of a resource whose content type begins with the indexer
                // content type, both cached rule property sets are cleared. If add throws, the
                // caches are left as they were.
                if (resource.getContentType().startsWith(ContentTypes.CT_APP_INDEXER)) {
                    context.getIndexingRulesService().clearTextRulePropertiesCache();
                    context.getIndexingRulesService().clearTextRdfRulePropertiesCache();
                }
            } catch (Exception e) {
                // Failures to store are logged together with the collected fields and are not
                // rethrown, so the caller carries on with the next resource.
                indexingService.getLog().error(
                                               Messages.getServerString("TextIndexAgent.UnableToStoreIndexToLuceneStore") + documentFields, e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Always returns 0. Given areas, it removes the documents inside each area in turn and checks
     * for cancellation between areas. Given null, it resets the whole index and sets the last
     * processed timestamp back to 0. The rule caches are cleared only when the loop or reset
     * finishes without cancellation or an exception.
     */
    protected int deleteAllIndexes(String[] areas, Task task) {
        if (task.isCanceled())
            return 0;
        try {
            if (areas != null) {
                for (String area : areas) {
                    if (task.isCanceled())
                        return 0;
                    deleteAllIndexesForStorageArea(area);
                }
            } else {
                luceneService.reset(getIndex());
                // A full reset also clears the stored timestamp, so the next run starts from 0
                // rather than from the old position.
                setLastProcessedTimestamp(0, null);
            }

            // The cache for the indexing rules must also be deleted.
            indexingRulesService.clearTextRulePropertiesCache();
            indexingRulesService.clearTextRdfRulePropertiesCache();
        } catch (Exception e) {
            indexingService.getLog().error(
                                           Messages.getServerString("TextIndexAgent.UnableToDeleteAllIndexes"), e); //$NON-NLS-1$
        }
        return 0;
    }

    protected int deleteAllIndexesForStorageArea(String uri) throws TeamRepositoryException {
        luceneService.deleteAllInside(uri, getIndex());
        return 0;
    }

    public void prepareReindex() {
        luceneService.prepareReindex(getIndex());
        indexAgentProblemFlag = 0;  // Problem flag is cleared on reindexing
    }

    protected void forceCannotConnect(boolean forced) {
        luceneService.forceCannotConnect(forced, getIndex());
    }

    /** 
     * Prepare this indexAgent so that it does not know about the data in any existing index. 
     */
    public void prepareIndexForReconnection() {
        luceneService.prepareIndexForReconnection(getIndex());
    }

    protected void deleteIndex(IResource resource, Task task) {
        // Nothing is done, and no counter is updated, for a null resource or when no indexer
        // registry is available.
        if (resource == null)
            return;
        IndexerRegistry indexerRegistry = indexingService.getIndexerRegistry();
        if (indexerRegistry == null)
            return;
        updateIndexingDelayCounter(resource);
        long time = System.currentTimeMillis();
        deleteIndex_(resource, task, indexerRegistry);
        updateIndexingDeleteCounter(System.currentTimeMillis() - time);
    }

    private void deleteIndex_(IResource resource, Task task, IndexerRegistry indexerRegistry) {
    	// A failed Lucene delete is only logged, so the indexers' postDelete hooks below still
    	// run.
    	try {
            luceneService.delete(resource.getUri(), getIndex());
        } catch (Exception e) {
            indexingService.getLog().error(
                                           NLS.bind(Messages.getServerString("TextIndexAgent.UnableToDeleteTextIndex"), resource.getUri()), e); //$NON-NLS-1$
        }

        String contentType = resource.getContentType();
        // Without a content type or an indexing context, only the Lucene document is removed.
        if (contentType == null)
            return;
        IndexingContext context = indexingService.getIndexingContext();
        if (context == null)
            return;
        List<IResourceIndexer> indexers = indexerRegistry.getTextIndexers(contentType);
        for (IResourceIndexer resourceIndexer : indexers) {
            // Cancellation is checked before each indexer, so a cancel can leave the later
            // indexers without their postDelete call.
            if (task.isCanceled())
                return;
            try {
                resourceIndexer.postDelete(resource, context);
            } catch (Exception e) {
                // One indexer failing is logged as a warning and does not stop the indexers after
                // it.
                context.getLog().warn(Messages.getServerString("TextIndexAgent.ErrorDuringDeleteIndex"), e); //$NON-NLS-1$
            }
        }
    }

    public void diagnose(DiagnosticResult diagnosticResult) {
        // The base agent's findings are recorded first, and the Lucene store's diagnosis of this
        // slot is added to the same result.
        super.diagnose(diagnosticResult);
        luceneService.diagnose(getIndex(), diagnosticResult);
    }

    protected void disconnect() {
        luceneService.disconnect(getIndex());
    }

    protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
        return luceneService.findLastProcessedTimestamp(getIndex());
    }

    protected String findIndexRepositoryRootId() {
        return luceneService.findIndexRepositoryRootId(getIndex());
    }

    protected int indexMigration(float oldVersion, Task task) {
        int correctResources = 0;
        // Only an index at version 1.0 needs migrating: rule indexes are created with a null
        // argument, and that count is returned. Any other version returns 0.
        if (oldVersion == 1.0f) {
            correctResources += createRuleIndexesFor(null, task);
        }
        return correctResources;
    }

    protected void persist() {
        luceneService.persist(getIndex(), ILuceneService.ActionType.NORMAL);
    }

    protected String progressName() {
        return PROGRESS_NAME;
    }

    protected String indexerType() {
        return INDEXER_TYPE;
    }

    protected String indexType() {
        // This agent names no index type.
        return null;
    }

    protected void reset() throws TeamRepositoryException {
        luceneService.reset(getIndex());
    }

    public int scope() {
        // scope bit handled by this agent
        return IHttpIndexingService.S_SEARCH;
    }

    public void setLastProcessedTimestamp(long value, String uri) {
        // The superclass updates its state first, then the value and the inherited
        // lastProcessedTimestampURIs are passed to the Lucene store for this slot.
        super.setLastProcessedTimestamp(value, uri);

        luceneService.setLastProcessedTimestamp(value, lastProcessedTimestampURIs, getIndex());
    }

    protected void updateIndex(IResource resource, Task task) {
        if (resource == null)
            return;
        IndexerRegistry indexerRegistry = indexingService.getIndexerRegistry();
        if (indexerRegistry == null)
            return;
        updateIndexingDelayCounter(resource);
        // The raw content length is added to the size counter before the update is timed.
        counterService.incrementCounter(resourceSizeCounter, resource.getContent().getRawLength());
        long time = System.currentTimeMillis();
        // Deleting before creating removes the old document and runs the indexers' postDelete
        // hooks, so the new document replaces the old one rather than sitting beside it. One timer
        // covers both steps.
        deleteIndex_(resource, task, indexerRegistry);
        createIndex_(resource, task);
        updateIndexingUpdateCounter(System.currentTimeMillis() - time);
    }

    protected long getIndexSize() {
        return luceneService.getIndexSize(index);
    }

    protected void logConnected(String indexName) {
        // A null name means the private index and is logged with its own message. Otherwise the
        // name is bound into the application index message.
        if (indexName == null) {
            indexingService.getLog().info(
                                          Messages.getServerString("TextIndexAgent.ConnectedPrivateIndex")); //$NON-NLS-1$
        } else {
            indexingService.getLog().info(
                                          NLS
                                              .bind(
                                                    Messages.getServerString("TextIndexAgent.ConnectedAppIndex"), indexName)); //$NON-NLS-1$
        }
    }

    /**
	 * Back up the indexes corresponding to this agent into zipOutput,
	 * using backupId to identify the backup.
	 * @param zipOutput
	 * @param backupId
	 * @throws IOException 
	 */
	public void backupIndexes(ZipOutputStream zipOutput, String backupId) throws IOException {
		// The shared progress map on the indexing service is passed along with the backupId, so
		// this agent's backup is recorded with the others.
		luceneService.backupIndexes(zipOutput, getIndex(), indexingService.backupIndexProgressMap, backupId);
	}

	/**
     * Return the size of the index backup corresponding to this agent with the identified backupId.
     */
	public long getBackupIndexSize(String backupId) throws IOException {
	    return luceneService.getBackupIndexSize(getIndex(), backupId);
	}

    /**
     * Delete the index backup corresponding to this agent with the identified backupId.
     */
	public void clearBackup(String backupId) throws IOException {
	    luceneService.clearBackup(getIndex(), backupId);
	}
}
