/*
 * Keeps an RDF triple-store index in step with repository resources, on top of the task processing
 * in LiveIndexAgent. Each create, update or delete is either written at once through IRDFService
 * to a graph named by the repository JPI plus the resource URI, or, while bulking, queued as an
 * IndexOperation. commitBulk sends the queue in one call once the base condition is met or the
 * queued triple count reaches a limit. While bulking, the last processed timestamp and revision
 * URI are held in fields and persisted only after that commit. Most other methods forward to the
 * store service with this agent's index number.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexerRegistry;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.schema.IndexingRuleModel;
import com.ibm.team.jfs.indexing.service.internal.schema.RDFIndexingRuleModel;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * A live index agent working with the RDF triple store
 */
public class TripleIndexAgent extends LiveIndexAgent {
	public static final String INDEXER_TYPE = "triple"; //$NON-NLS-1$
	private static final String PROGRESS_NAME = "jazz:queryIndexer"; //$NON-NLS-1$
	private static final String INDEX_AGENT_NAME = "triple live"; //$NON-NLS-1$
		
	/**
	 * Store service fetched from the indexing service. Every forwarding method below passes it
	 * this agent's index number so that it acts on the right index.
	 */
	private final IRDFService storeService;

	/*** Variables for bulking ***/

	// Stores the URI of the revision from the last applied task
	private String revisionURI = null;
	// Stores the timestamp from the last applied task
	private long timestamp = 0;
	// Stores the target bulked triples data size
	private final long maxBulkTripleSize;
	// Stores the target bulked triples data size in reindexing
	private final long maxBulkReindexTripleSize;
	// Stores the total number of bulked triples
	private long totalBulkTripleSize;
	
	/**
	 * Adds up the statement counts of the models built by updateIndex. createIndex does not feed
	 * it.
	 */
	private final IScalarCounter tripleNumberCounter;
	
	/**
	 * Sets the shared fields only. The public constructor must still register the index and create
	 * the history agent. counterService and getIndexName come from the superclass, so super must
	 * have run before the counter is created.
	 */
	private TripleIndexAgent(HttpIndexingService indexingService, String indexUniqueName, boolean migrationInProgress, String consumerKey) {
		super(indexingService, indexUniqueName, migrationInProgress,
				consumerKey);
		this.storeService = indexingService.getService(IRDFService.class);
		this.maxBulkTripleSize = indexingService.getMaxRdfBulkTripleSize();
		this.maxBulkReindexTripleSize = indexingService.getMaxRdfBulkReindexTripleSize();	
		String category =  "JFS Indexing";
		String indexName = getIndexName();
		this.tripleNumberCounter = counterService.createScalarCounter(category, indexName, "Triple number");
	}

	/**
	 * Registers this index with the store and then builds the history agent. The order matters
	 * because the history agent's index number is derived from the registered one.
	 */
	public TripleIndexAgent(HttpIndexingService indexingService, String indexUniqueName, String indexRoot, boolean migrationInProgress, String consumerKey) {
		this(indexingService, indexUniqueName, migrationInProgress,
				consumerKey);
		String reindexingName = indexingService.getRepositoryQualificationBuilder().toString();
		String applicationId = null;
		// For any consumer other than the internal one, a secure hash of the consumer key becomes
		// the application id. The internal consumer registers with a null id.
		if (!"internal_consumer".equals(consumerKey)) { //$NON-NLS-1$
			applicationId = indexingService.getIndexingContext().secureHash(consumerKey);
		}
		index = storeService.registerIndex(indexUniqueName, indexRoot, reindexingName, applicationId);
		// The history agent gets index + 1. For example, if registration returned 4, the history
		// index is 5.
		historyAgent = new TripleHistoryAgent(indexingService, indexUniqueName, storeService, index +1, migrationInProgress, this);
	}	
	
	@Override
	protected void resetIndexOperations() {
		super.resetIndexOperations();
		// Clears the triple tally together with the base queue state, so the next batch counts
		// from zero.
		totalBulkTripleSize = 0;
	}
	
	@Override
	protected void initIndexOperations() {
		super.initIndexOperations();
		// Also starts the triple tally at zero when a new bulk queue is set up. Without this, the
		// count from an earlier batch would carry over.
		totalBulkTripleSize = 0;
	}
	
	@Override
	protected void addIndexOperation(IndexOperation indexOperation, String indexOperationsGraph) {
		super.addIndexOperation(indexOperation, indexOperationsGraph);
		Model model = indexOperation.getModel();
		if (model != null) {
			// Delete operations carry no model, so they add nothing. Jena's Model.size() counts
			// statements, so this tally holds triples, not bytes.
			totalBulkTripleSize += model.size();
		}
	}
	
	@Override
	protected boolean bulkCondition() {
		// A commit is due when the base condition holds or the triple tally reaches the limit for
		// the current mode. For example, with a limit of 10000 and 9990 queued, adding a 20-triple
		// model gives 10010 and returns true. Reindexing uses its own limit.
		return super.bulkCondition() || 
				(inReindex ? (totalBulkTripleSize >= maxBulkReindexTripleSize ) :
							  (totalBulkTripleSize >= maxBulkTripleSize ));
	}
	
	@Override
	protected String agentName() {
		return INDEX_AGENT_NAME;
	}
	
	@Override
	public boolean cannotConnect() {		
		// Reports a connection problem if the store says so or if any bit of CannotConnectMask is
		// set in the agent's problem flags.
		return (storeService.cannotConnect(getIndex()) || (indexAgentProblemFlag & IndexAgentProblem.CannotConnectMask) != 0);
	}

	@Override
	public void connect() {
		storeService.connect(getIndex());
	}
	
	@Override
	public boolean isConnectableIndexes() {
		return storeService.isConnectableIndexes(getIndex());		
	}


	@Override
	protected void startBulk(long maxSizeToInitiateBulk) {
		// Starts a queue only when none exists, bulking is enabled, and the argument is negative
		// or above 2. For example, -1 and 3 start a queue, while 0, 1 and 2 do not.
		if (!isBulkingIndexOperations() && bulk && (maxSizeToInitiateBulk < 0 ||
				maxSizeToInitiateBulk > 2)) {
			initIndexOperations();
		}
		return;
	}
	
	@Override
	public void setLastProcessedTimestamp(long timestamp, String revisionURI) {
		// If we're not bulking tasks, process this as usual.		
		if (!isBulkingIndexOperations()) {
			// Outside bulking the timestamp goes straight to the superclass. Inside bulking it is
			// held back so it is not persisted ahead of data still queued.
			super.setLastProcessedTimestamp(timestamp, revisionURI);
		} else {
			// Log when the timestamp is changed to zero
			if (timestamp == 0 && this.timestamp != 0)
				logLastProcessedReset();
			// Keep only the latest revision URI and timestamp; they are
			// persisted after the bulking process
			this.revisionURI = revisionURI;
			this.timestamp = timestamp;
		}
	}
	
	/**
	 * Walks only the filled slots, 0 to indexOperationsIndex - 1, of the shared indexOperations
	 * array.
	 */
	private void updateIndexingDelayCountersForBulk() {
		for (int i = 0; i < indexOperationsIndex; i++) {
			// This counter for bulk triple operations will only consider the time in the database after the resource was updated (includes text operations).
			long dbModificationTime = indexOperations[i].getResourceUpdateTime();				
			// Delete operations are queued with a resource update time of -1, so this check leaves
			// them out of the delay counter.
			if (dbModificationTime > 0) {
				updateIndexingDelayCounter(dbModificationTime);
			}
		}
	}
	
	/**
	 * Commits the bulk data
	 */
	protected void commitBulk() {
		try {
			if (isBulkingIndexOperations()) {
				if (indexOperationsIndex > 0) {
					// This counter for bulk triple operations will only consider the time in the database after the resource was updated (includes text operations).
					if (!inReindex) {
						// The delay counter is skipped during reindexing. Only live updates feed
						// it.
						updateIndexingDelayCountersForBulk();
					}
					// Sends all queued operations to the store in one call. This happens only when
					// at least one is queued.
					storeService.bulk(indexOperationsGraphUri, indexOperations, indexOperationsIndex, getIndex());
				}
				
				// The held timestamp replaces the persisted one only if it is newer, so the stored
				// value never moves backwards. This is checked even when the queue was empty.
				if (timestamp > lastProcessedTimestamp) {
					super.setLastProcessedTimestamp(timestamp, revisionURI);
				}
			}
		} catch (Exception x) {
			// A failure is logged and not rethrown, so the caller carries on.
			indexingService.getLog().error(x);
		}
		finally {
			// The queue and triple tally are cleared whether or not the store call succeeded. A
			// failed batch is therefore dropped from memory, not retried.
			resetIndexOperations();
		}

	}

	/**
	 * Builds the RDF model for a newly created resource and stores it, either directly or by
	 * queuing an insert. A null resource or a null model does nothing.
	 */
	protected void createIndex(IResource resource, Task indexingTask) {
		if (resource == null) {
			return;
		}

		long operationTimeStamp = System.currentTimeMillis();
		IndexingContext context = indexingService.getIndexingContext();
		Model model = computeModel(resource, 0,
				indexingTask, context);
		if (model == null) {
			return;
		}
		
		// An empty model is closed and nothing is stored. updateIndex, by contrast, deletes the
		// old index in this case.
		if (model.isEmpty()) {
			model.close();
			return;
		}
		
		boolean isIndexingRuleResource = resource.getContentType().startsWith(
				ContentTypes.CT_APP_INDEXER);
		String indexOperationsGraph;
		if (!isBulkingIndexOperations()) {
			try {
				// This counter will only consider the time in the database after the resource was updated.
				updateIndexingDelayCounter(resource);
				indexOperationsGraph = context.getRepositoryJPI() + resource.getUri();
				// Direct path. The model is inserted into the resource's graph, stamped with the
				// time taken before the model was built.
				storeService.insert(indexOperationsGraph, model, getIndex(), operationTimeStamp);
			} catch (Exception x) {
				// Store errors are logged with a display form of the model. The create counter
				// below is still updated with the elapsed time.
				indexingService.getLog().error(
						NLS.bind(Messages
								.getServerString("TripleIndexAgent.UnableToStoreIndexToTripleStore"), //$NON-NLS-1$
								modelDisplayString(model)), x);
			}
			// >! Non-bulk counters must record the time spent inside of
			// the call to insert the index into the database
			super.updateIndexingCreateCounter((System.currentTimeMillis() - operationTimeStamp));			
		} else {
			// Bulking data 
			indexOperationsGraph = context.getRepositoryJPI() + resource.getUri(); 
			// This counter for bulk triple operations will only consider the time in the database after the resource was updated (includes text operations).
			IndexOperation indexOperation = IndexOperation.insert(model, operationTimeStamp, resource.getModified().getTime());
			addIndexOperation(indexOperation, indexOperationsGraph);
			
			// Passes whether this is an indexing-rule resource, the same kind of flag that
			// updateIndex names forceBulkCommit.
			checkThreshold(isIndexingRuleResource);
		}

		if (isIndexingRuleResource) {

			// Once a rule resource is stored, the matching rules cache is cleared. The XML
			// description cache is cleared if the model is an XML rule model. Otherwise the RDF
			// rule-properties cache is cleared, but only if the model is an RDF rule model.
			if (IndexingRuleModel.isIndexingRuleModel(model, resource.getUri(), context)) {
				context.getIndexingRulesService().clearXmlIndexDescriptionsCache();
			} else {
				if (RDFIndexingRuleModel.isRDFIndexingRuleModel(model)) {
					context.getIndexingRulesService().clearRdfRulePropertiesCache();
				}
			}

		}
	}


	/**
	 * Deletes every graph under the repository JPI plus the given storage area URI. It always
	 * returns 0.
	 */
	protected int deleteAllIndexesForStorageArea(String uri) throws TeamRepositoryException {
		IndexingContext context = indexingService.getIndexingContext();
		storeService.deleteAllInStorageArea(context.getRepositoryJPI()+uri, getIndex());
		return 0;
	}

	@Override
	protected int deleteAllIndexes(String[] storageAreas, Task task) {
		// Checks for cancellation before starting and again before each storage area. A cancel
		// partway through leaves the areas already processed deleted.
		if ((task != null) && task.isCanceled())
			return 0;

		try {
			if (storageAreas != null) {
				for (String storageArea : storageAreas) {
					if ((task != null) && task.isCanceled())
						return 0;
					deleteAllIndexesForStorageArea(storageArea);
				}
			} else {
				// A null area list means the whole index is wiped. The persisted and bulk-held
				// timestamps and URIs are reset under the same lock as other last-processed
				// updates, so no stale timestamp survives.
				synchronized (lastProcessedLock) {
					lastProcessedTimestamp = 0;
					lastProcessedTimestampURIs = new ArrayList<String>(3);
					revisionURI = null;
					timestamp = 0;
					logLastProcessedReset();
				}
				// Passing null as the storage area asks the store to delete everything in this
				// index.
				storeService.deleteAllInStorageArea(null, getIndex());
			}
			// Both rule caches are cleared after any successful deletion, since deleted graphs may
			// have held rule definitions.
			indexingRulesService.clearXmlIndexDescriptionsCache();
			indexingRulesService.clearRdfRulePropertiesCache();
		} catch (Exception e) {
			indexingService.getLog().error(Messages.getServerString("TripleIndexAgent.UnableToDeleteAllIndexesInTripleStore"), e); //$NON-NLS-1$
		}

		// Always returns 0, whether the deletion succeeded, was cancelled or failed.
		return 0;
	}

	/**
	 * Removes the triples of one resource, either directly or by queuing a delete. After that,
	 * rule resources give their non-text indexers a postDelete callback.
	 */
	protected void deleteIndex(IResource resource, Task task) {
		long operationTimeStamp;

		if (resource == null) {
			return;
		}

		String resourceURI = resource.getUri();
		IndexingContext context = indexingService.getIndexingContext();
		String storageAreaURI = context.storageAreaPrefix(resourceURI);
		// Compares references, so the front-side URL cache is cleared only when storageAreaPrefix
		// returned the very same String instance as the resource URI.
		if (storageAreaURI == resourceURI) {
			indexingService.getIndexingContext().clearFrontSideURLCache(
					storageAreaURI);
		}
		operationTimeStamp = System.currentTimeMillis();
		// Stays null when there is no registry or no content type, and then the postDelete loop
		// below is skipped.
		List<IResourceIndexer> indexers = null;
		IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
		String contentType = resource.getContentType(); 
		if (indexerRegistry != null && contentType != null) {
			indexers = indexerRegistry.getNonTextIndexers(contentType);
		}
		boolean isIndexingRuleResource = contentType != null && contentType.startsWith(
				ContentTypes.CT_APP_INDEXER);
		String indexOperationsGraph;
		if (!isBulkingIndexOperations()) {
			try {
				indexOperationsGraph = context.getRepositoryJPI() + resource.getUri();
				storeService.delete(indexOperationsGraph, getIndex());
			} catch (Exception x) {
				indexingService
						.getLog()
						.error(NLS
								.bind(Messages
										.getServerString("TripleIndexAgent.UnableToDeleteTripleIndex"), resource.getUri()), x); //$NON-NLS-1$
			}
			// >! Non-bulk counters must record the time spent inside of
			// the call to delete the index into the database
			super.updateIndexingDeleteCounter((System.currentTimeMillis() - operationTimeStamp));
		} else {
			// Bulking info 
			indexOperationsGraph = context.getRepositoryJPI() + resource.getUri();
			// This counter for bulk triple operations will only consider the time in the database after the resource was updated (includes text operations).
			// Since the resource is being deleted here, delete time is registered with resource update time of -1. 
			IndexOperation indexOperation = IndexOperation.delete(operationTimeStamp, -1);
			addIndexOperation(indexOperation, indexOperationsGraph);
			
			checkThreshold(isIndexingRuleResource);
		}
		// postDelete runs only for indexing-rule resources, after the delete was issued or queued.
		// A failing indexer is logged as a warning and the rest still run.
		if (isIndexingRuleResource && indexers != null) {
			for (IResourceIndexer resourceIndexer : indexers) {
				try {
					resourceIndexer.postDelete(resource, context);
				} catch (Exception e) {
					context.getLog().warn(Messages.getServerString("TripleIndexAgent.ErrorDeletingTriples"), e); //$NON-NLS-1$
				}
			}
		}
	}
	
	public void diagnose(DiagnosticResult result) {
		super.diagnose(result);
		storeService.diagnose(getIndex(),result);
	}

	@Override
	protected void disconnect() {
		storeService.disconnect(getIndex());
	}

	@Override
	protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
		return storeService.findLastProcessedTimestamp(getIndex());
	}
	
	@Override
	protected String findIndexRepositoryRootId() {
		return storeService.findIndexRepositoryRootId(getIndex());
	}

	
	@Override
	protected void idling(long lastTimestamp) {
		// After the base idle handling, the agent optimizes with no id once more than
		// OPTIMIZE_EVERY units of work have gathered.
		super.idling(lastTimestamp);
		// When there is no longer work to do and the number of tasks we have done exceeds 1000,
		// optimize
		if (workSinceOptimized > OPTIMIZE_EVERY)
			optimize(null);		
	}
	
	@Override
	public void optimize(UUID optimizationId, String... optionalOptType) {
		// The superclass gets only the id. The optional optimization types go only to the store.
		super.optimize(optimizationId);
		storeService.optimize(optimizationId, getIndex(), optionalOptType);
	}
	
	@Override
	protected void persist() {
		// Writes the persisted timestamp and URI list, not the values held during bulking.
		storeService.persist(lastProcessedTimestamp, lastProcessedTimestampURIs, getIndex());
	}
	
	@Override
	protected String progressName() {
		return PROGRESS_NAME;
	}
	
	@Override
	protected String indexerType() {
		return INDEXER_TYPE;
	}
	
	@Override
	protected String indexType() {
		// Reports the store's Jena provider type as this index's type.
		return storeService.getJenaProviderType().toString();
	}

	@Override
	protected void reset() throws TeamRepositoryException {
		storeService.reset(getIndex());		
	}

	@Override
	public int scope() {
		return IHttpIndexingService.S_QUERY;
	}

	@Override
	public void prepareReindex() {
		storeService.prepareReindex(getIndex());
		// Clears every problem flag so the agent can connect again after reindexing.
		indexAgentProblemFlag = 0;
	}
	
	
	@Override
	protected void forceCannotConnect(boolean forceCannotConnect) {
		storeService.forceCannotConnect(forceCannotConnect, getIndex());		
	}

	@Override
	public void prepareIndexForReconnection() {
		storeService.prepareIndexForReconnection(getIndex());
	}

	@Override
	protected void updateIndex(IResource resource, Task task) {
		if (resource == null) {
			return;
		}

		long operationTimeStamp = System.currentTimeMillis();
		String resourceURI = resource.getUri();
		IndexingContext context = indexingService.getIndexingContext();
		String storageAreaURI = context.storageAreaPrefix(resourceURI);
		if (storageAreaURI == resourceURI) {
			indexingService.getIndexingContext().clearFrontSideURLCache(
					storageAreaURI);
		}
		IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
		String contentType = resource.getContentType(); 
		List<IResourceIndexer> indexers = null;
		if (indexerRegistry != null && contentType != null) {
			indexers = indexerRegistry.getNonTextIndexers(contentType);
			for (IResourceIndexer resourceIndexer : indexers) {
				try {
					resourceIndexer.postDelete(resource, context);
				} catch (Exception e) {
					context.getLog().warn(Messages.getServerString("TripleIndexAgent.ErrorDeletingTriples"), e); //$NON-NLS-1$
				}
			}
		}

		// Adds the raw content length to the size counter, then times only the model computation
		// for indexResourceCounter.
		counterService.incrementCounter(resourceSizeCounter, resource.getContent().getRawLength());
		long indexingStart = System.currentTimeMillis();
		Model model = computeModel(resource, 0,
				task, context);
        counterService.updateCounter(indexResourceCounter, System.currentTimeMillis() - indexingStart);
		
		if (model == null) {
			return;
		}

		// An empty model means the resource no longer yields triples. Its existing graph is
		// deleted through deleteIndex, which follows the same bulk or direct choice.
		if (model.isEmpty()) {
			model.close();
			deleteIndex(resource, task);
			return;
		}
		counterService.incrementCounter(tripleNumberCounter, model.size());
		boolean isIndexingRuleResource = resource.getContentType().startsWith(
				ContentTypes.CT_APP_INDEXER);
		long updateIndexStart = System.currentTimeMillis();
		String indexOperationsGraph;
		if (!isBulkingIndexOperations()) {
			try {
				// This counter will only consider the time in the database after the resource was updated.
				updateIndexingDelayCounter(resource);
				indexOperationsGraph = context.getRepositoryJPI() + resource.getUri();
				// Direct path. The whole graph is swapped for the new model in one replace call.
				storeService.replace(indexOperationsGraph, model, getIndex(), operationTimeStamp);
			} catch (Exception x) {
				indexingService.getLog().error(
						NLS.bind(Messages
								.getServerString("TripleIndexAgent.UnableToStoreIndexToTripleStore"), //$NON-NLS-1$
								modelDisplayString(model)), x);
			}
			// >! Non-bulk counters must record the time spent inside of
			// the call to replace the index into the database
			super.updateIndexingUpdateCounter((System.currentTimeMillis() - operationTimeStamp));
		} else {
			// Bulking the data
			indexOperationsGraph = context.getRepositoryJPI() + resource.getUri();			
			// This counter for bulk triple operations will only consider the time in the database after the resource was updated (includes text operations).
			IndexOperation indexOperation = IndexOperation.replace(model, operationTimeStamp, resource.getModified().getTime());
			addIndexOperation(indexOperation, indexOperationsGraph);
			// If this index was as a result of a @Source change, then force bulk commit
			boolean forceBulkCommit = storageAreaURI == resourceURI || isIndexingRuleResource;
			
			checkThreshold(forceBulkCommit);						
		}
        // Measures from after the model was built, so it covers only the store call or the
        // queuing.
        counterService.updateCounter(updateIndexCounter, System.currentTimeMillis() - updateIndexStart);
		
		if (isIndexingRuleResource) {
			if (IndexingRuleModel.isIndexingRuleModel(model, resource.getUri(), context)) {
				context.getIndexingRulesService().clearXmlIndexDescriptionsCache();
			} else {
				if (RDFIndexingRuleModel.isRDFIndexingRuleModel(model)) {
					context.getIndexingRulesService().clearRdfRulePropertiesCache();
				}
			}
		}
	}

	@Override
	protected long getIndexSize() {
		// Reads the index field directly, unlike the other forwarders, which call getIndex().
		return storeService.getTripleIndexSize(index);
	}
	
	@Override
	protected void logConnected(String indexAgentQualifiedId) {
		// A null qualified id is logged as a connection to the private index. Otherwise the id is
		// named in the message.
		if (indexAgentQualifiedId == null) {
			indexingService.getLog().info(Messages.getServerString("TripleIndexAgent.ConnectedPrivateIndex")); //$NON-NLS-1$
		} else {
			indexingService.getLog().info(NLS.bind(Messages.getServerString("TripleIndexAgent.ConnectedAppIndex"), indexAgentQualifiedId)); //$NON-NLS-1$
		}
	}

	@Override
	public void backupIndexes(ZipOutputStream zos, String prefix) throws IOException {
		storeService.backupIndexes(zos, getIndex(), indexingService.backupIndexProgressMap, prefix);
	
	}
	
	@Override
	public long getBackupIndexSize(String prefix) throws IOException {
		// The size estimate is based on the persisted timestamp and URIs, so any queued bulk work
		// is not taken into account.
		return storeService.getBackupIndexSize(getIndex(), prefix, lastProcessedTimestamp, lastProcessedTimestampURIs) ;
	}
	
	@Override
	public void clearBackup(String prefix) throws IOException {
		storeService.clearBackup(getIndex(), prefix);
	}

	@Override
	protected int cleanUpUnusedVersion() {
		// The store is given the persisted last-processed point along with the index. The same
		// applies to compaction below.
		return storeService.cleanUpUnusedVersion(getIndex(), lastProcessedTimestamp, lastProcessedTimestampURIs);
	}
	
	@Override
	protected int indexesCompaction() {
		return storeService.indexesCompaction(getIndex(), lastProcessedTimestamp, lastProcessedTimestampURIs);
	}
	
	@Override
	protected void stopUnusedVersionsCleanUp() {
		storeService.stopUnusedVersionsCleanUp(getIndex());		
	}

	@Override
	public void diagnoseUnusedVersionsCleanUp(DiagnosticResult result) {
		storeService.diagnoseUnusedVersionsCleanUp(getIndex(),result);		
	}

	@Override
	public void diagnoseCompaction(DiagnosticResult result) {
		storeService.diagnoseCompaction(getIndex(),result);
	}

}
