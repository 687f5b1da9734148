/*
 * Keeps a historical triple-store index in step with baseline and revision resources, forwarding
 * each store action to an IRDFService for the Jena index number given at construction. A history
 * model is computed for each resource, without schema. While a bulk is open, models are queued as
 * index operations instead of being written directly. The queued triple count is tracked so the
 * batch can flush once a size limit is reached. startBulk and commitBulk bracket the baseline
 * create and delete paths, and during a bulk the last-processed timestamp is held back until the
 * batch commits.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Represents the background task for indexing resources into Jena.
 */
public class TripleHistoryAgent extends HistoryAgent {

	private static final String PROGRESS_NAME = "jazz:queryHistoryIndexer"; //$NON-NLS-1$
	
	private static final String INDEX_AGENT_NAME = "triple history";  //$NON-NLS-1$

	private IRDFService storeService;

	private final long maxBulkTripleSize;
	private final long maxBulkReindexTripleSize;
	/**
	 * Running triple count of the operations queued in the current bulk; it is cleared whenever a
	 * bulk starts or is reset.
	 */
	private long totalBulkTripleSize;
	
	public TripleHistoryAgent(HttpIndexingService indexingService, String indexerName, IRDFService storeService, int jenaIndex,
			boolean migrationInProgress, TripleIndexAgent liveAgent) {
		super(indexingService, indexerName, migrationInProgress, liveAgent);

		this.storeService = storeService;
		this.index = jenaIndex;
		// The live limit is four times the configured bulk size, while reindexing uses its own
		// setting unscaled; a configured size of 10000 gives a live limit of 40000 triples.
		this.maxBulkTripleSize = indexingService.getMaxRdfBulkTripleSize() * 4L;
		this.maxBulkReindexTripleSize = indexingService.getMaxRdfBulkReindexTripleSize();
	}
	
	@Override
	protected void resetIndexOperations() {
		super.resetIndexOperations();
		totalBulkTripleSize = 0;
	}

	@Override
	protected void initIndexOperations() {
		super.initIndexOperations();
		totalBulkTripleSize = 0;
	}

	protected void addIndexOperation(IndexOperation indexOperation, String graphUri) {
		super.addIndexOperation(indexOperation, graphUri);
		// Adds the model's statement count, so queuing models of 300 and 500 triples raises the
		// total by 800.
		totalBulkTripleSize+=indexOperation.getModel().size();
	}

	protected boolean bulkCondition() {
		// Flushes when the superclass asks to, or when the triple total reaches the limit for the
		// current mode; with a live limit of 40000, a total of 39900 plus a 200-triple model
		// reaches 40100 and returns true.
		if (super.bulkCondition() ||
			(inReindex ? (totalBulkTripleSize >=maxBulkReindexTripleSize) : (totalBulkTripleSize >=maxBulkTripleSize)))
			return true;
		return false;
	}
	
	protected String agentName() {
		return INDEX_AGENT_NAME;
	}

	public boolean cannotConnect() {
		// Reports a lost connection if the store says so, or if any bit of the cannot-connect mask
		// is set in the agent's problem flags.
		return storeService.cannotConnect(getIndex()) || ((indexAgentProblemFlag & IndexAgentProblem.CannotConnectMask) != 0x0);
	}

	public void connect() {
		storeService.connect(getIndex());
	}

	public boolean isConnectableIndexes() {
		return storeService.isConnectableIndexes(getIndex());
	}

	protected int createBaselineDescriptionIndex(IResource baseline, Task task) {
		// The graph name is the repository JPI with the baseline URI appended.
		final String graphNameID = indexingService.getIndexingContext().getRepositoryJPI() + baseline.getUri();
		createHistoricalIndex(baseline, graphNameID, false, task);

		// Counts one unit of work even when the model was empty or skipped.
		return 1;
	}
	
	protected void createBaselineIndex(String revisionSpecificJPI, IndexingContext context, int repoLocationLength, Task task) throws TeamRepositoryException {
		final long start = System.currentTimeMillis();
		if (task.isCanceled()) {
			return;
		}

		// The JPI is read as a repository prefix, a resource URI, the revision marker and a
		// revision; if the marker starts at index 40 and repoLocationLength is 20, the resource
		// URI is characters 20 to 39, and the revision is everything after the 10-character
		// marker.
		int revisionStart = revisionSpecificJPI.indexOf("?revision="); //$NON-NLS-1$
		if (revisionStart >= 0 && repoLocationLength < revisionStart) {
			String resourceURI = revisionSpecificJPI.substring(repoLocationLength, revisionStart);
			if(! context.shouldIndex(resourceURI, scope())) {
				return;
			}
			String revision = revisionSpecificJPI.substring(revisionStart + "?revision=".length()); //$NON-NLS-1$
			// Revisions already in the store are not indexed again.
			if (!storeService.exists(revisionSpecificJPI, getIndex())) {
				IResource resource = context.getResource(resourceURI);
				if (resource != null) {
					IResource revisionResource = context.getRevisionSpecificResource(resource, revision);
					// Only non-archived revisions of resources owned by the live agent are
					// indexed.
					if (revisionResource != null && liveAgent.belongsToThisAgent(resource, context) && !revisionResource.isArchived()) {
						createHistoricalIndex(revisionResource, revisionSpecificJPI, false, task);
					}
				}
			}
		}
		// Stats and the work counter are updated for every JPI processed, unless the task was
		// canceled or the resource is out of scope, since those paths return early.
		updateStats(start, 1);
		currentWorkAmount--;
	}

	protected int createBaselineInHistoryIndex(IResource baselineResource, boolean replace, Task task) {
		String graphName = indexingService.getIndexingContext().getRepositoryJPI() + baselineResource.getUri();
		// The baseline's own model is stored before the bulk starts, so it is written directly
		// unless a bulk is already open.
		createHistoricalIndex(baselineResource, graphName, replace, task);

		try {
			// A negative size always qualifies for bulking, so the superclass work is batched, and
			// the finally block flushes it even if that work throws.
			startBulk(-1);
			return super.createBaselineInHistoryIndex(baselineResource, replace, task);
		} finally {
			commitBulk();
		}
	}

	private void createHistoricalIndex(IResource baselineResource, final String graphName, final boolean replace, final Task task) {
		if (baselineResource == null) {
			return;
		}

		final long start = System.currentTimeMillis();
		// A null model or an empty model is skipped without storing anything; an empty model is
		// closed first.
		Model model = computeModel(baselineResource, IResourceIndexer.F_HISTORY | IResourceIndexer.F_NO_SCHEMA, task, indexingService.getIndexingContext());

		if (model == null) {
			return;
		}
		if (model.isEmpty()) {
			model.close();
			return;
		}

		if (!isBulkingIndexOperations()) {
			// Store errors are logged rather than rethrown, and the timing counter is updated
			// whether the write succeeds or not.
			try {
				if (replace) {
					storeService.replace(graphName, model, getIndex(), start);
				} else {
					storeService.insert(graphName, model, getIndex(), start);
				}
			} catch (Exception e) {
				indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleIndexAgent.UnableToStoreIndexToHistoricalTripleStore"), modelDisplayString(model)), e); //$NON-NLS-1$
			} finally {
				final long time = System.currentTimeMillis() - start;
				updateHistoricalIndexingCounter(time);
			}
		} else {
			// In bulk mode the model is queued as an insert with the computed start time.
			final IndexOperation indexOperation = IndexOperation.insert(model, start, -1);
			addIndexOperation(indexOperation, graphName);

			// Resources whose content type starts with the indexer content type force the
			// threshold check.
			final boolean force = baselineResource.getContentType().startsWith(ContentTypes.CT_APP_INDEXER);
			checkThreshold(force);
		}
	}

	public void prepareReindex() {
		storeService.prepareReindex(getIndex());
		// Clearing the problem flags leaves cannotConnect dependent on the store alone until a new
		// problem is recorded.
		indexAgentProblemFlag = 0x0;
	}
	
    protected void forceCannotConnect(boolean cannotConnect) {
		storeService.forceCannotConnect(cannotConnect, getIndex());
	}
		
    
	/**
	 * Deletes all baseline indexes in this repository.
	 * If baselineJPIs is specified, then only those JPIs will be deleted
	 */
	protected int deleteAllBaselineIndexes(String[] baselineJPIs, Task task) {
		// A null task is accepted here and treated as not canceled.
		if (task != null && task.isCanceled()) {
			return 0;
		}

		try {
			if (baselineJPIs != null) {
				final IndexingContext context = indexingService.getIndexingContext();
				for (String baselineJPI : baselineJPIs) {
					IResource resource = context.getResource(baselineJPI);
					// Only JPIs owned by this agent are deleted; their baseline references are
					// removed before the graph itself, and the work counter is raised only while
					// that deletion runs.
					if (belongsToThisAgent(resource, context)) {
						this.currentWorkAmount += 1;
						String completeStorageJPI = context.completeStorageJPI(baselineJPI);
						storeService.deleteBaselineReferences(completeStorageJPI, getIndex());
						storeService.delete(completeStorageJPI, getIndex());
						this.currentWorkAmount -= 1;
					}
				}
			} else {
				
				// Clearing everything also resets the last-processed timestamp and its URI list
				// under the lock, so a later run starts from zero.
				synchronized(lastProcessedLock) {
					this.lastProcessedTimestamp = 0;
					this.lastProcessedTimestampURIs = new ArrayList<String>(3);
					logLastProcessedReset();
				}
				storeService.deleteAllInStorageArea(null, getIndex());
			}
		} catch (Exception e) {
			indexingService.getLog().error(Messages.getServerString("TripleIndexAgent.UnableToDeleteAllBaselineIndexesInTripleStore"), e); //$NON-NLS-1$
		}
		// Returns 1 whether or not the deletes succeeded, because failures are only logged.
		return 1;
	}

	public void diagnose(DiagnosticResult diagnostic) {
		super.diagnose(diagnostic);
		storeService.diagnose(getIndex(), diagnostic);
	}

	protected void disconnect() {
		storeService.disconnect(getIndex());
	}

	protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
		return storeService.findLastProcessedTimestamp(getIndex());
	}
	
	protected String findIndexRepositoryRootId() {
		return storeService.findIndexRepositoryRootId(getIndex());
	}

	protected String indexerType() {
		return "triple"; //$NON-NLS-1$
	}

	protected String indexType() {
		return storeService.getJenaProviderType().toString();
	}

	protected void persist() {
		storeService.persist(lastProcessedTimestamp, lastProcessedTimestampURIs, getIndex());
	}

	protected String progressName() {
		return PROGRESS_NAME;
	}

	protected void reset() throws TeamRepositoryException {
		storeService.reset(getIndex());
	}

	public void prepareIndexForReconnection() {
		storeService.prepareIndexForReconnection(getIndex());
	}

	public int scope() {
		return IHttpIndexingService.S_QUERY;
	}

	protected long getIndexSize() {
		return storeService.getTripleIndexSize(index);
	}

	protected void logConnected(String name) {
		if (name == null) {
			indexingService.getLog().debug("History triple indexer for private application has started"); //$NON-NLS-1$
		} else {
			indexingService.getLog().debug(new StringBuilder("History triple indexer for ").append(name).append(" has started").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected void startBulk(long size) {
		// A bulk opens only if none is already active, bulking is enabled, and the size is unknown
		// (negative) or greater than 2; a size of 2 keeps direct writes, while 3 opens a bulk.
		if (!isBulkingIndexOperations() && bulk && (size < 0 || size > 2)) {
			initIndexOperations();
		}
	}

	protected void commitBulk() {
		try {
			if (isBulkingIndexOperations()) {
				// Calls the store only when at least one operation is queued.
				if (indexOperationsIndex > 0) {
					storeService.bulk(indexOperationsGraphUri, indexOperations, indexOperationsIndex, getIndex());
				}
				// The timestamp deferred during the bulk is handed to the superclass only if it is
				// newer than the stored one.
				if (timestamp > lastProcessedTimestamp) {
					super.setLastProcessedTimestamp(timestamp, revisionURI);
				}
			}
		} catch (Exception e) {
			indexingService.getLog().error(e);
		} finally {
			// Resetting in finally means a failed flush drops the queued operations instead of
			// carrying them into the next batch.
			resetIndexOperations();
		}
	}

	/**
	 * Timestamp and revision URI deferred while a bulk is open; they are applied by commitBulk.
	 */
	private String revisionURI = null;
	private long timestamp = 0;

	public void setLastProcessedTimestamp(long timestamp, String revisionURI) {
		// While bulking, the timestamp is only recorded, so it is not persisted ahead of
		// operations that have not been sent yet.
		if (isBulkingIndexOperations()) {
			this.revisionURI = revisionURI;
			this.timestamp = timestamp;
		} else {
			super.setLastProcessedTimestamp(timestamp, revisionURI);
		}
	}

	protected int deleteBaselineInHistoryIndex(IResource baselineResource, Task task) throws SAXException, ParserConfigurationException, IOException {
		try {
			startBulk(-1);
			int result = 0;
			try {
				String modelName = indexingService.getIndexingContext().getRepositoryJPI() + baselineResource.getUri();
				// The deleted count is narrowed to int; a failure is logged and counts as 0.
				result = (int) storeService.delete(modelName, getIndex());
			} catch (Exception e) {
				indexingService.getLog().error("", e); //$NON-NLS-1$
			}
	
			// The superclass's deletions run inside the same bulk and are added to this graph's
			// count.
			return result + super.deleteBaselineInHistoryIndex(baselineResource, task);
		} finally {
			commitBulk();
		}
	}

	protected void deleteBaselineIndex(String revisionJPI, IndexingContext context, int repoLocationLength, Task task) throws TeamRepositoryException {
		// Unlike createBaselineIndex, this method never updates stats or the work counter.
		if (task.isCanceled()) {
			return;
		}

		int revisionStart = revisionJPI.indexOf("?revision="); //$NON-NLS-1$
		if (revisionStart >= 0 && repoLocationLength < revisionStart) {
			String resourceURI = revisionJPI.substring(repoLocationLength, revisionStart);
			String revision = revisionJPI.substring(revisionStart + "?revision=".length()); //$NON-NLS-1$
			IResource resource = context.getResource(resourceURI);
			if (resource != null) {
				IResource revisionResource = context.getRevisionSpecificResource(resource, revision);
				if (revisionResource != null && !revisionResource.isArchived()) {
					// A revision graph is deleted only if it is not archived and no other baseline
					// still references it.
					if (!storeService.isReferenced(revisionJPI, getIndex())) {
						storeService.delete(revisionJPI, getIndex());
					}
				}
			}
		}
	}
	
	public void backupIndexes(ZipOutputStream zipOutput, String backupId) throws IOException {
		storeService.backupIndexes(zipOutput, getIndex(), indexingService.backupIndexProgressMap, backupId);
	}

	@Override
	public void optimize(UUID progressId, String... optTypes) {
		super.optimize(progressId, optTypes);
		storeService.optimize(progressId, getIndex(), optTypes);
	}

	protected int deleteAllDataInHistoryIndex(String uri, Task task) {
		if (task.isCanceled()) {
			return 0;
		}
		try {
			final IndexingContext context = indexingService.getIndexingContext();
			IResource resource = context.getResource(uri);
			// Only resources owned by this agent are cleared, and application storage areas also
			// have their whole area emptied.
			if (belongsToThisAgent(resource, context)) {
				currentWorkAmount++;
				String jpi = context.completeStorageJPI(uri);
				storeService.deleteAny(jpi, getIndex());
				if (resource.isApplicationStorageArea()) {
					storeService.deleteAllInStorageArea(jpi, getIndex());
				}
				currentWorkAmount--;
			}
		} catch (Exception e) {
			indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleHistoryAgent.ErrorDeletingIndexingDataFromHistory"), uri), e); //$NON-NLS-1$
		}
		// Always returns 0, including after a successful delete or a logged failure.
		return 0;
	}

	@Override
	public long getBackupIndexSize(String backupId) throws IOException {
		// The size estimate uses the current last-processed timestamp and URI list.
		return storeService.getBackupIndexSize(getIndex(), backupId, lastProcessedTimestamp, lastProcessedTimestampURIs);
	}

	@Override
	public void clearBackup(String backupId) throws IOException {
		storeService.clearBackup(getIndex(), backupId);
	}
	
	@Override
	protected int cleanUpUnusedVersion() {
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
	public void diagnoseUnusedVersionsCleanUp(DiagnosticResult diagnostic) {
		storeService.diagnoseUnusedVersionsCleanUp(getIndex(), diagnostic);
	}
		
	public void diagnoseCompaction(DiagnosticResult diagnostic) {
		storeService.diagnoseCompaction(getIndex(), diagnostic);
	}	
}
