/*
 * Runs a background indexing agent. Callers enqueue tasks with request(), and one daemon thread
 * started by restart() takes them from an array-backed queue and hands each to the subclass's
 * perform(). For resource-change tasks it then advances the last processed timestamp and persists
 * it at a throttled rate. Before that, initialize() restores the timestamp from the index store,
 * while restoreTimestamp() and checkAndLogIndexStoreStatus() classify the store to pick a restart
 * mode and set problem flags; restart() then queues any migration, consistency check or rebuild
 * task. The agent's monitor guards the queue and enableCount, lastProcessedLock guards the
 * timestamp and its URI list, and progress, diagnostics and time estimates read the backlog and a
 * rolling window of task durations.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexerRegistry;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.rdf.ModelCollector;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.indexing.service.internal.text.TextIndexingProblemHandler;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;

public abstract class AbstractIndexAgent implements Runnable {

	//Represents the state of the index store.
	public static enum IndexStoreStatus {
		// Corruptions
		MISSING_TIMESTAMP(CorruptionType.MISSING_TIMESTAMP),
		/**
		 * Each state built with a CorruptionType is a store-level corruption; isIndexCorruption()
		 * is true exactly for these six.
		 */
		VERSION_MISMATCH(CorruptionType.VERSION_MISMATCH),
		VERSION_MISMATCH_MERGE_REQUIRED(CorruptionType.VERSION_MISMATCH_MERGE_REQUIRED),
		INDEX_MISMATCH(CorruptionType.INDEX_MISMATCH),
		PUBLIC_URL_MISMATCH(CorruptionType.PUBLIC_URL_MISMATCH),
		DIRTY_SAVE(CorruptionType.DIRTY_SAVE),
		// Other states
		DATABASE_UNREACHABLE,
		/**
		 * AHEAD_OF_THE_DB has no CorruptionType, yet isCorrupted() counts it as corrupted, so it
		 * is the one constant for which isAgentCorruption() returns true.
		 */
		AHEAD_OF_THE_DB,
		UNCONNECTABLE_INDEX,
		EMPTY_DISK_INDEX, OK;
		/**
		 * The states below use this constructor, leaving indexCorruption null, so
		 * isIndexCorruption() is false for them.
		 */
		private IndexStoreStatus() {}

		private IndexStoreStatus(CorruptionType indexCorruption) {this.indexCorruption = indexCorruption;}

		CorruptionType indexCorruption;

		/**
		 * @return the indexCorruption
		 */
		public CorruptionType getIndexCorruption() {
			return indexCorruption;
		}

		public boolean isIndexCorruption() {
			return indexCorruption != null;
		}

		public boolean isCorrupted() {
			return indexCorruption != null || this == AHEAD_OF_THE_DB;
		}

		public boolean isAgentCorruption() {
			return isCorrupted() && indexCorruption == null;
		}

		/**
		 * An empty store counts as healthy here: restoreTimestamp() answers EMPTY_DISK_INDEX by
		 * choosing an empty-index restart mode rather than by setting a problem flag.
		 */
		public boolean isOkStatus() {
			return this == EMPTY_DISK_INDEX || this == OK;
		}

	}

	/**
	 * Boolean.getBoolean is true only when the system property is present and equals "true", so
	 * bulk indexing is on unless that property is set.
	 */
	public final static boolean bulk = !Boolean.getBoolean("com.ibm.team.jfs.indexing.service.internal.task.noBulk"); //$NON-NLS-1$

	public static final String TIMESTAMP_URI_BASE = "indexing/"; //$NON-NLS-1$

	/**
	 * run() calls optimize() once workSinceOptimized, incremented after each performed task, has
	 * already reached this count; the base optimize() sets the counter back to 0.
	 */
	public static final int OPTIMIZE_EVERY = 1000;

	protected static final int QUERY_MAX_AT_ONCE = 50;

	/**
	 * The number of JFS resources after which a warning is logged if there isn't any JFS resource ingested in the data store and the oldest resource's
	 * creation time is at least WARN_THRESHOLD_TIME in the past.
	 */
	private static final int WARN_THRESHOLD = 200;
	/**
	 * The minimal age in millisecond of the created JFS resources until a warning should be raised if the data store is empty.
	 */
	private static final int WARN_THRESHOLD_TIME = 30 * 60 * 1000;
	/**
	 * Maximum time to wait to consider the index agent idle. During that time, a new index task may arrive and trigger activity.
	 */
	public static final long NOTIFY_IDLE_AFTER = 10000L;
	/**
	 * Backlog size above which the diagnosis reports a warning.
	 */
	private static final int BACKLOG_WARN_THRESHOLD = 5000;

	/**
	 * Not final. checkAndLogIndexStoreStatus() compares only the integer part of this value with
	 * the stored version, and the diagnostics print it next to lastPersistedVersion.
	 */
	public static float INDEX_VERSION = 3.0f;

	public static final String INDEXER_NAME = "indexer"; //$NON-NLS-1$

	/**
	 * Circular-free queue storage: live tasks occupy pendingTasks[startTask..endTask] inclusive,
	 * and endTask < startTask means empty. advanceToNext() resets the pair to 0 and -1 once the
	 * queue drains, and request() compacts or doubles the array when the tail reaches its end.
	 */
	private Task pendingTasks[] = new Task[100];

	/**
	 * Set by requestRebuildIfNeeded(); only a LiveIndexAgent enqueues it, so other subclasses can
	 * read it here.
	 */
	protected Task rebuildTask = null;

	protected int startTask = 0;
	protected int endTask = -1;
	/**
	 * Counted in getBacklogCount() alongside the queued tasks and zeroed by finished() after every
	 * task.
	 */
	protected int currentWorkAmount;
	protected int workSinceOptimized;
	/**
	 * Volatile because disableAndWaitForCurrentTaskCompletion() polls it from another thread.
	 * run() sets it before perform() and clears it only after the task has been dequeued.
	 */
	private volatile boolean executing = false;
	protected long processedResources = 0;
	protected volatile Thread processingThread;
	/**
	 * Timestamp of the newest queued task whose kind counts for it (see request()); shown next to
	 * lastProcessedTimestamp in progress reports.
	 */
	protected long lastReceivedTimestamp;
	protected long lastProcessedTimestamp;
	/**
	 * lastTimestampPersistingTime and lastPersistedTimestamp drive the persistence throttle in
	 * setLastProcessedTimestamp(); idling() compares lastPersistedTimestamp with
	 * lastProcessedTimestamp to flush what the throttle held back.
	 */
	private long lastTimestampPersistingTime;
	private long lastPersistedTimestamp;
	/**
	 * Revision URIs processed at exactly lastProcessedTimestamp, guarded by lastProcessedLock. The
	 * list lets alreadyProcessed() tell apart resources that share one millisecond, and it is
	 * cleared whenever the timestamp moves forward.
	 */
	protected List<String> lastProcessedTimestampURIs = new ArrayList<String>(3);
	public final Object lastProcessedLock = new Object();
	private float lastPersistedVersion;
	private int restartMode;
	/**
	 * A value above 0 means enabled. disable() subtracts one and enable() adds one only from 0 or
	 * below, so the count never exceeds 1, and current() exposes the queue head only while it is
	 * positive.
	 */
	protected int enableCount = 1;
	protected long totalProcessed;
	protected long totalExecuteTime;

	protected static final int MAX_ATOMIC_STATS = 30;
	/**
	 * Ring buffer of the last MAX_ATOMIC_STATS durations of tasks that reported exactly one unit
	 * of work. totalLastAtomicExecuteTime is their running sum, and lastAtomicExecuteIndex is the
	 * next slot to overwrite.
	 */
	protected long[] lastAtomicExecuteTimes = new long[MAX_ATOMIC_STATS];
	protected int lastAtomicExecuteIndex;
	protected long totalLastAtomicExecuteTime;
	protected long totalAtomicWork;
	public static final String TEXT_INDEX_COUNTER_NAME = "Lucene Text Index Statistics"; //$NON-NLS-1$
	public static final String RDF_INDEX_COUNTER_NAME_1 = "Jena RDF Index Statistics 1";//$NON-NLS-1$
	public static final String RDF_INDEX_COUNTER_NAME_2 =  "Jena RDF Index Statistics 2"; //$NON-NLS-1$
	public static final String INDEXING_FACET = "Creation (ms)"; //$NON-NLS-1$
	public static final String UPDATE_FACET = "Update (ms)"; //$NON-NLS-1$
	public static final String DELETION_FACET = "Deletion (ms)"; //$NON-NLS-1$
	public static final String BULK_FACET = "Bulk Time (ms)"; //$NON-NLS-1$
	public static final String BULK_SIZE_FACET = "Bulk Size (triples)"; //$NON-NLS-1$
	public static final String INDEXING_DELAY_FACET = "Latency (ms)"; //$NON-NLS-1$
	public static final String REINDEX_STATS_FACET = "Reindex (s)"; //$NON-NLS-1$
	public static final String INDEX_COMMIT_FACET = "Commit (ms)"; //$NON-NLS-1$
	public static final String PERSIST_FACET = "Persist (ms)"; //$NON-NLS-1$
	public static final String WRITE_LOCK_WAIT_FACET = "Write lock wait time (ms)"; //$NON-NLS-1$
	public static final String READ_LOCK_WAIT_FACET = "Read lock wait time (ms)"; //$NON-NLS-1$
	protected static final String JFS_PREFIX = "jfs."; //$NON-NLS-1$
	public static final String PRIVATE_NAME = "internal"; //$NON-NLS-1$
	private boolean aborted = false;
	private boolean migrationInProgress = false;
	/**
	 * Bitmask of IndexAgentProblem values. addIndexAgentProblem() ORs bits into it,
	 * restoreTimestamp() resets it to 0, and diagnose() turns each set bit into a message.
	 */
	protected int indexAgentProblemFlag = 0;
	private String indexAheadOfDatabaseDbTime;
	private String indexAheadOfDatabaseIndexTime;
	private String errorStoppedIndexingError;
	protected HttpIndexingService indexingService;
	protected ICounterService counterService;
	protected IServerQueryService serverQueryService;
	protected IRepositoryItemService itemService;
	protected IInternalContentService internalContentService;
	protected IContentService contentService;
	protected IResourceServiceInternal resourceService;
	protected IServerDescriptionService serverDescriptionService;
	protected String name;
	protected int index;
	/**
	 * Parallel bulk arrays: indexOperations[i] pairs with indexOperationsGraphUri[i], and
	 * indexOperationsIndex counts the used slots. Null arrays mean no bulk is open.
	 */
	protected IndexOperation[] indexOperations = null;
	protected String[] indexOperationsGraphUri = null;
	protected int indexOperationsIndex = 0;
	private static final int INDEX_OPERATIONS_START_SIZE = 5;
	protected boolean inReindex = false;
	public boolean hasReindexed = false;
	private String processName = null;

	/**
	 * @param indexingService
	 * @param name
	 * @param migrationInProgress
	 */
	public AbstractIndexAgent(HttpIndexingService indexingService, String name, boolean migrationInProgress) {
		// Resolves every collaborating service once from the indexing service, so subclasses use
		// these fields rather than repeated lookups.
		this.indexingService = indexingService;
		counterService = indexingService.getService(ICounterService.class);
		serverQueryService = indexingService.getService(IServerQueryService.class);
		itemService = indexingService.getService(IRepositoryItemService.class);
		internalContentService = indexingService.getService(IInternalContentService.class);
		contentService = indexingService.getService(IContentService.class);
		resourceService = indexingService.getService(IResourceServiceInternal.class);
		serverDescriptionService = indexingService.getService(IServerDescriptionService.class);
		this.name = name;
		this.migrationInProgress = migrationInProgress;
	}

	protected boolean isBulkingIndexOperations() {
		// A non-null graph URI array marks an open bulk, from initIndexOperations() until
		// resetIndexOperations().
		if (indexOperationsGraphUri != null) {
			return true;
		}
		return false;
	}
	protected void resetIndexOperations() {
		indexOperationsGraphUri = null;
		indexOperations = null;
		indexOperationsIndex = 0;
	}
	protected void initIndexOperations() {
		indexOperationsGraphUri = new String [INDEX_OPERATIONS_START_SIZE];
		indexOperations = new IndexOperation [INDEX_OPERATIONS_START_SIZE];
		indexOperationsIndex = 0;
	}
	protected void addIndexOperation(IndexOperation indexOperation, String graphUri ) {
		// Both arrays double together when full. For example, the sixth add to a fresh 5-slot bulk
		// copies 5 entries into 10-slot arrays. initIndexOperations() must come first, because the
		// arrays are null before it.
		if (indexOperationsIndex == indexOperations.length) {
			IndexOperation[] indexOperationsCopy = new IndexOperation[indexOperationsIndex * 2];
			System.arraycopy(indexOperations, 0, indexOperationsCopy, 0, indexOperationsIndex);
			indexOperations = indexOperationsCopy;
			String[] indexOperationsGraphUriCopy = new String[indexOperationsIndex * 2];
			System.arraycopy(indexOperationsGraphUri, 0, indexOperationsGraphUriCopy, 0, indexOperationsIndex);
			indexOperationsGraphUri = indexOperationsGraphUriCopy;
		}
		indexOperations[indexOperationsIndex] = indexOperation;
		indexOperationsGraphUri[indexOperationsIndex] = graphUri;
		indexOperationsIndex++;
	}
	protected abstract void startBulk(long timestamp);
	protected abstract void commitBulk();
	/**
	 * By default only a timeout in checkThreshold() commits a bulk; subclasses override this to
	 * commit on size or other limits.
	 */
	protected boolean bulkCondition () {
		return false;
	}
	protected void checkThreshold(boolean timeout) {
		// The finally block clears the batch and opens a fresh bulk with timestamp -1 even when
		// commitBulk() throws, so a failed commit does not leave its operations to be committed
		// again.
		if (timeout || bulkCondition() ) {
			try {
				commitBulk();
			} finally {
				resetIndexOperations();
				startBulk(-1);
			}
		}
	}


	private static void sleep(long delay) {
		// The interrupt is swallowed, so an interrupted sleep just ends early and the caller's
		// loop carries on.
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {}
	}

	/** Waits, releasing this agent's monitor so that the processing thread can finish its task. */
	private synchronized void pause(long delay) {
		// wait() is used rather than sleep because callers such as restart(), via
		// deleteAllPending(), already hold this monitor. The processing thread needs that monitor
		// in advanceToNext() before it clears executing. Nothing shown calls notify(), so each
		// call returns after about delay ms.
		try {
			wait(delay);
		} catch (InterruptedException e) {}
	}

	private synchronized void advanceToNext() {
		// Nulls the consumed slot so the finished task can be collected. After the last task, it
		// resets the indices so the next request() writes at slot 0 instead of growing the array.
		if (startTask <= endTask) {
			pendingTasks[startTask++] = null;
			if (startTask > endTask) {
				startTask = 0;
				endTask = -1;
			}
		}
	}

	protected abstract String agentName();

	/**
	 * @param modified
	 *            the modified time of an item
	 * @return true if the modification time has already been processed
	 */
	public boolean alreadyProcessed(long modified, String revisionURI) {
		// Example: with lastProcessedTimestamp 1000 and URIs [a], modified 999 gives true, 1000
		// with a gives true, 1000 with b gives false, and 1001 gives false.
		synchronized (lastProcessedLock) {
			if (modified < lastProcessedTimestamp)
				return true;
			else if (modified == lastProcessedTimestamp) {
				return lastProcessedTimestampURIs.contains(revisionURI);
			} else {
				return false;
			}
		}
	}

	public abstract boolean cannotConnect();

	protected void close(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		try {
			inputStream.close();
		} catch (IOException e) {}
	}

	/**
	 * Returns false when there is no registry or content type, or when the task is cancelled
	 * between indexers. An exception from one indexer is logged and the rest still run, so the
	 * result is then true. All indexers share one problem handler and the version from
	 * getLiveIndex().
	 */
	protected boolean collectFields(FieldCollector collector, IResource resource, int flags, Task task, IndexingContext context) {
		IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
		if (indexerRegistry == null)
			return false;
		String contentType = resource.getContentType();
		if (contentType == null)
			return false;
		IndexingProblemHandler problemHandler = new TextIndexingProblemHandler(collector, context);
		List<IResourceIndexer> indexers = indexerRegistry.getTextIndexers(contentType);
		String presentationURL = context.getAppId(resource);
		int indexVersion = getLiveIndex();
		for (IResourceIndexer indexer : indexers) {
			if (task.isCanceled())
				return false;
			try {
				indexer.collectFields(resource, flags, context, problemHandler, collector, indexVersion, presentationURL, this.isConsumerPrivate());
			} catch (Exception e) {
                context.getLog().warn(Messages.getServerString("TextIndexAgent.ErrorDuringTextIndexing"), e); //$NON-NLS-1$
			}
		}
		return true;
	}

	public synchronized void collectProgress(IProgressCollector collector) {
		// The first matching condition wins: aborted outranks migration, recovery, the service's
		// suspend and resume states, and finally connectability. The third argument, named
		// isPrivate by IProgressCollector, receives !isLive().
		String availibility;
		if (aborted)
			availibility = "availability/aborted"; //$NON-NLS-1$
		else if (migrationInProgress)
			availibility = "availability/migration_in_progress"; //$NON-NLS-1$
		else if (isRecoveringIndex())
			availibility = "availability/recovering"; //$NON-NLS-1$
		else if (indexingService.isSuspending())
			availibility = "availability/suspending"; //$NON-NLS-1$
		else if (indexingService.isResuming())
			availibility = "availability/resuming"; //$NON-NLS-1$
		else if (indexingService.isSuspended())
			availibility = "availability/suspended"; //$NON-NLS-1$
		else if (cannotConnect())
			availibility = "availability/unconnectable"; //$NON-NLS-1$
		else
			availibility = "availability/available"; //$NON-NLS-1$
		collector.accept(indexingService.getLocalNodeId(), name, !isLive(), indexerType(), indexType(), getConsumerKey(), getBacklogCount(), getRemainingTime(),
				new Timestamp(lastProcessedTimestamp), new Timestamp(lastReceivedTimestamp), getIndexSize(), availibility);
	}


	/**
	 * Same guards as collectFields(), but with null results. Exceptions from an indexer are not
	 * caught here, so they reach the caller, which in run() means the agent restart path. The
	 * result merges the statements from all non-text indexers.
	 */
	public Model computeModel(IResource resource, int flags, Task task, IndexingContext context) {
		IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
		if (indexerRegistry == null)
			return null;
		String contentType = resource.getContentType();
		if (contentType == null)
			return null;
		List<IResourceIndexer> indexers = indexerRegistry.getNonTextIndexers(contentType);
		ModelCollector collector = new ModelCollector(resource, context);
		String presentationURL = context.getAppId(resource);
		int indexVersion = getLiveIndex();
		for (IResourceIndexer indexer : indexers) {
			if (task.isCanceled())
				return null;
			indexer.collectStatements(resource, flags, context, collector, indexVersion, presentationURL, this.isConsumerPrivate());
		}
		return collector.getCombinedModel();
	}

	public abstract void connect();

	public abstract boolean isConnectableIndexes();

	/**
	 * Returns null while disabled even if tasks are queued, and run() treats that the same as an
	 * empty queue.
	 */
	private synchronized Task current() {
		if (enableCount > 0 && startTask <= endTask)
			return pendingTasks[startTask];
		return null;
	}

	protected abstract int defaultRestartMode();

	protected void disableAndWaitForCurrentTaskCompletion(boolean cancel) {
		// The head is read before disable(), because once enableCount reaches 0, current() hides
		// it. Waiting happens only if a task was at the head; cancelling it lets perform() stop
		// early if it checks isCanceled().
		Task task = null;
		synchronized (this) {
			task = current();
			disable();
		}
		if (task != null) {
			if (cancel) {
				task.cancel();
			}
			// Waiting for current task completion.
			while (processingThread != null && executing) {
				pause(50);
			}
		}
	}

	/**
	 * Leaves the queue empty and the agent disabled, because enableCount stays lowered. Callers
	 * such as restart() must re-enable it. The running task is cancelled and awaited first, then
	 * each queued task is cancelled and dropped.
	 */
	public void deleteAllPending() {
		disableAndWaitForCurrentTaskCompletion(true);
		synchronized (this) {
			for (int i = startTask, end = endTask; i <= end; i++) {
				Task task = pendingTasks[i];
				if (task != null) {
					pendingTasks[i] = null;
					task.cancel();
				}
			}
			startTask = 0;
			endTask = -1;
		}
	}
	public void diagnose(DiagnosticResult result) {

		int backlog = getBacklogCount();
		// A backlog above BACKLOG_WARN_THRESHOLD (5000) gives a warning. The private-consumer
		// message variants omit the agent's name throughout this method.
		if (backlog > BACKLOG_WARN_THRESHOLD) {
			if (isConsumerPrivate())
				result.warn(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticHighIndexingBacklogForPrivate"),		//$NON-NLS-1$
						agentName()));
            else
				result.warn(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticHighIndexingBacklog"), //$NON-NLS-1$
						agentName(), name));
		}
		// The ErrorMask test skips all detailed checks when no error bit is set. After that, each
		// set bit adds its own error entry, so several can be reported together.
		if ((indexAgentProblemFlag & IndexAgentProblem.ErrorMask) != 0) {
			// index ahead of database
			if ((indexAgentProblemFlag & IndexAgentProblem.IndexAheadOfDatabase) != 0) {
				String uri = indexingService.getRepositoryQualificationBuilder().toString();
				if (isConsumerPrivate()) {
					if(isLive())
						result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticAheadOfDatabaseForPrivate"), //$NON-NLS-1$
								agentName(), new Object[] { indexAheadOfDatabaseDbTime, uri, indexAheadOfDatabaseIndexTime }));
					else
						result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticAheadOfDatabaseForPrivateAll"), //$NON-NLS-1$
								agentName(), new Object[] { indexAheadOfDatabaseDbTime, uri, indexAheadOfDatabaseIndexTime }));
				}
                else {
					if(isLive())
						result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticAheadOfDatabase"), //$NON-NLS-1$
								agentName(), new Object[] { name, indexAheadOfDatabaseDbTime, uri, indexAheadOfDatabaseIndexTime }));
					else
						result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticAheadOfDatabaseAll"), //$NON-NLS-1$
								agentName(), new Object[] { name, indexAheadOfDatabaseDbTime, uri, indexAheadOfDatabaseIndexTime }));
				}
			}
			// indexing stopped by an error
			if ((indexAgentProblemFlag & IndexAgentProblem.ErrorStoppedIndexing) != 0) {
				String uri = indexingService.getRepositoryQualificationBuilder().toString();
				if (isConsumerPrivate()) {
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticErrorStoppedIndexingForPrivate"), agentName(), errorStoppedIndexingError, uri)); //$NON-NLS-1$
				} else	{
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticErrorStoppedIndexing"), agentName(), name, errorStoppedIndexingError, uri)); //$NON-NLS-1$
				}

			}
			// database unreachable
			if ((indexAgentProblemFlag & IndexAgentProblem.DatabaseUnreachable) != 0) {
				result.error(Messages.getClientString("AbstractIndexAgent.DiagnosticDatabaseUnreachable")); //$NON-NLS-1$
			}
			// index does not match the database
			if ((indexAgentProblemFlag & IndexAgentProblem.IndexMismatch) != 0) {
				String uri = indexingService.getRepositoryQualificationBuilder().toString();
				if (isConsumerPrivate()) {
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticIndexMismatchDBForPrivate"), //$NON-NLS-1$
							agentName(), uri));
                }
                else
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticIndexMismatchDB"), //$NON-NLS-1$
							agentName(), name, uri));
			}
			// corrupted index
			if ((indexAgentProblemFlag & IndexAgentProblem.CorruptedIndex) != 0) {
				String uri = indexingService.getRepositoryQualificationBuilder().toString();
				if (isConsumerPrivate())
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticCorruptedIndexForPrivate"), //$NON-NLS-1$
							agentName(), uri));
                else
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticCorruptedIndex"), //$NON-NLS-1$
							agentName(), name, uri));
			}
			// major version mismatch
			if ((indexAgentProblemFlag & IndexAgentProblem.MajorVersionMismatch) != 0) {
				String uri = indexingService.getRepositoryQualificationBuilder().toString();
				if (isConsumerPrivate())
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticMajorVersionMismatchForPrivate"), //$NON-NLS-1$
							agentName(), String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
                else
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticMajorVersionMismatch"), //$NON-NLS-1$
							agentName(), name, String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
			}
			// major version mismatch that requires a merge
			if ((indexAgentProblemFlag & IndexAgentProblem.MajorVersionMismatchMergeRequired) != 0) {
				String uri = indexingService.getRepositoryQualificationBuilder().toString();
				if (isConsumerPrivate())
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticMajorVersionMismatchMergeRequiredForPrivate"), //$NON-NLS-1$
							agentName(), String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
                    else
					result.error(NLS.bind(Messages.getClientString("AbstractIndexAgent.DiagnosticMajorVersionMismatchMergeRequired"), //$NON-NLS-1$
							agentName(), name, String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
			}
		}
	}

	private synchronized void disable() {
		// Can drive the count below 0; each extra disable() then needs its own enable() (see
		// enable()).
		enableCount--;
	}


	protected abstract void disconnect();

	/**
	 * Enable and wake up the indexing agent.
	 */
	public synchronized void enable() {
		// Returns at once when already enabled, so the count never goes past 1. After two
		// disable() calls (1 to -1), two enable() calls are needed: the first brings it to 0 and
		// the second to 1.
		if (enableCount > 0)
			return;
		enableCount++;
	}

	/**
	 * Read the last processed timestamp information from the index store.
	 *
	 * @throws TeamRepositoryException
	 */
	protected abstract IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException;
	protected abstract String findIndexRepositoryRootId();


	/**
	 * Cleanup the state & resources allocated when processing the given task.
	 *
	 * @param task {@link Task} to perform
	 * @param executionStart time when it started executing
	 */
	protected void finished(Task task, long executionStart) {
		// Subclasses overriding this should keep the reset, otherwise getBacklogCount() keeps
		// counting work of a finished task.
		currentWorkAmount = 0;
	}

	public int getBacklogCount() {
		// Tasks the subclass reports as pending plus the work still attributed to the running
		// task.
		return pendingTasksCount() + currentWorkAmount;
	}

	public abstract String getConsumerKey();

	abstract long getIndexSize();

	protected long getCurrentTimeMillis() {
		// Falls back to the local system clock when the time service cannot be obtained.
		try {
			ITimeService timeService = indexingService.getService(ITimeService.class);
			return timeService.getCurrentTimeMillis();
		} catch (TeamRepositoryException e) {
			return System.currentTimeMillis();
		}
	}

	public int getIndex() {
		return index;
	}

	public String processNameSuffix() {
		// With multi-indexing off this yields "indexer.T.M" for type T and mode M; with it on, the
		// name N is inserted as "indexer.N.T.M".
		return  INDEXER_NAME + '.' + (HttpIndexingService.ENABLE_MULTI_INDEXING? name + '.': "") + indexerType() + '.' + indexerMode(); //$NON-NLS-1$

	}
	public static String getIndexName(String name, String type, String mode) {
		// For example "T M index", or "N T M index" when multi-indexing is on.
		return (HttpIndexingService.ENABLE_MULTI_INDEXING ? name + ' ' : "") + type + ' ' + mode + " index"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	protected String getIndexName() {
		return getIndexName(name, indexerType(), indexerMode());
	}
	public String getIndexerName() {
		return (HttpIndexingService.ENABLE_MULTI_INDEXING ? name + ' ' : "") + indexerType() + ' ' + indexerMode() + " indexer"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected int getLiveIndex() {
		// Version handed to the indexers; subclasses may override it to report a different live
		// index.
		return getIndex();
	}

	/**
	 * Make a best guess as to how much time remains until there are no pending tasks.
	 */
	public long getRemainingTime() {
		// Backlog times the mean duration of the recent single-unit tasks, using at most
		// MAX_ATOMIC_STATS samples, or 1 ms per item before any sample. Example: backlog 100 and
		// 10 samples totalling 500 ms give 100 * 50 = 5000 ms.
		return (long) (getBacklogCount() *
				(totalAtomicWork==0 ? 1f : ((float)totalLastAtomicExecuteTime / (totalAtomicWork < MAX_ATOMIC_STATS ? totalAtomicWork : MAX_ATOMIC_STATS))));
	}
	
	public boolean hasProcessedAllChangeEventsUpUntil(long timestamp) {
		// False only when tasks are pending and either timestamp is -1 or the agent has not yet
		// passed it. Example: pending work, lastProcessed 900 and timestamp 1000 give false;
		// lastProcessed 1200 gives true.
		if (pendingTasksCount() > 0)
		{
			if (timestamp == -1 || lastProcessedTimestamp() <= timestamp)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Persist the last processed timestamp if it has not been persisted yet.
	 *
	 * @param lastTimestamp time when the agent became idle
	 */
	protected void idling(long lastTimestamp) {
		// Flushes a timestamp that the throttle in setLastProcessedTimestamp() had held back.
		// run() calls this once per idle period.
		if (lastProcessedTimestamp != lastPersistedTimestamp)
			persist();
	}

	/**
	 * Perform the index migration part of the restart. This method is to be overriden to provide any migration that is needed on top of the rebuild.
	 *
	 * @param previousVersion version of the index that is being migrated
	 * @param current current {@link Task} to perform
	 */
	protected int indexMigration(float previousVersion, Task current) {
		return 0;
	}

	public synchronized void initialize() {

		// Restores the store state first. The copies below then make both the received and
		// persisted marks start at the restored value, and the throttle clock starts now, so the
		// first change is persisted only after a full interval.
		restoreTimestamp();

		lastReceivedTimestamp = lastProcessedTimestamp;
		lastPersistedTimestamp = lastProcessedTimestamp;
		lastTimestampPersistingTime = System.currentTimeMillis();
	}
	public boolean isAborted() {
		return aborted;
	}

	public boolean isConsumerPrivate() {
		// Compares references, so this is true only when name is the very same String object as
		// PRIVATE_NAME.
		if (PRIVATE_NAME == name) {
			return true;
		} else {
			return false;
		}
	}

	protected abstract boolean isLive();

	/**
	 * @return true if migration is in progress
	 */
	public boolean isMigrationInProgress() {
		return migrationInProgress;
	}

	public boolean isRecoveringIndex() {
		// Reads the head through current(), so it also answers false while the agent is disabled.
		Task current = current();
		if (current != null && current.isCrashRecovery())
			return true;
		return false;
	}

	public long lastProcessedTimestamp() {
		return lastProcessedTimestamp;
	}
	private void logConnected() {
		// Logs only when fully enabled (count exactly 1) and connectable. The private consumer
		// passes null instead of its name.
		if (enableCount == 1 && !cannotConnect()) {
			if (isConsumerPrivate())
				logConnected(null);
            else
				logConnected(name);
		}
	}

	protected abstract void logConnected(String name);

	protected void logIndexAheadOfDatabase(String dbTime, String indexTime, List<String> lastProcessedResources) {
		// Reindex is in progress, exit
		if (HttpIndexingService.isReindexCommandRunning) {
			return;
		}
		String uri = indexingService.getRepositoryQualificationBuilder().toString();
		Log log = indexingService.getLog();
		if (isConsumerPrivate()) {
			if(isLive())
				log.error(NLS.bind(Messages.getServerString("AbstractIndexAgent.AheadOfDBPrivate"), agentName(),  //$NON-NLS-1$
					new Object[]{ dbTime, uri, indexTime}));
			else
				log.error(NLS.bind(Messages.getServerString("AbstractIndexAgent.AheadOfDBPrivateAll"), agentName(),  //$NON-NLS-1$
						new Object[]{ dbTime, uri, indexTime}));
		}
        else {
			if(isLive())
				log.error(NLS.bind(Messages.getServerString("AbstractIndexAgent.AheadOfDB"), agentName(),  //$NON-NLS-1$
					new Object[]{ name, dbTime, uri, indexTime}));
			else
				log.error(NLS.bind(Messages.getServerString("AbstractIndexAgent.AheadOfDBAll"), agentName(),  //$NON-NLS-1$
						new Object[]{ name, dbTime, uri, indexTime}));
		}

		// Several URIs are each preceded by a newline so each appears on its own line; a single
		// URI is appended as is. An empty list skips this second message.
		if (lastProcessedResources.size() > 0) {
			StringBuilder lastProcessedBuilder = new StringBuilder();
			if (lastProcessedResources.size() != 1) {
				for (String s : lastProcessedResources) {
					lastProcessedBuilder.append('\n').append(s);
				}
			} else {
				lastProcessedBuilder.append(lastProcessedResources.get(0));
			}
			if (isConsumerPrivate())
				log.error(NLS.bind(Messages.getServerString("AbstractIndexAgent.AheadOfDBLastProcessedResourcesPrivate"),   //$NON-NLS-1$
					agentName(), new Object[] { lastProcessedBuilder.toString() } ));
			else
				log.error(NLS.bind(Messages.getServerString("AbstractIndexAgent.AheadOfDBLastProcessedResources"),   //$NON-NLS-1$
					agentName(), new Object[] { name, lastProcessedBuilder.toString() } ));
		}
	}
	protected boolean logIndexMissing() {
		try {
			// The count query stops at WARN_THRESHOLD + 1 = 201 rows, enough to test "more than
			// 200". The warning also needs the oldest creation time to be positive and more than
			// 30 minutes old. The result selects K_EMPTY_INDEX over K_INITIAL_EMPTY_INDEX in
			// restoreTimestamp(), and a query failure counts as false.
			int count = Queries.count(serverQueryService, Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedUntilCount(WARN_THRESHOLD + 1),
					new Object[] { new Timestamp(getCurrentTimeMillis()) });
			if (count > WARN_THRESHOLD) {
				long earliestDBTime = Queries.queryForFirstCreationTimeOfResourceOrBaselineOrReindexRequest(serverQueryService, resourceService);
				long currentTime = getCurrentTimeMillis();
				if (earliestDBTime > 0
						&& currentTime - earliestDBTime > WARN_THRESHOLD_TIME) {
					if (isConsumerPrivate()) {
						indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.EmptyIndexPrivate"), agentName())); //$NON-NLS-1$
					} else {
						indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.EmptyIndex"), agentName(), name)); //$NON-NLS-1$
					}
					return true;
				}
			}
		} catch (TeamRepositoryException e) {
			// Ignored
		}
		return false;
	}
	protected void logReindexStart () {
		if (isConsumerPrivate() ) {
			indexingService.getLog().info(NLS.bind(Messages.getServerString("AbstractIndexAgent.DeletingPrivate"), agentName())); //$NON-NLS-1$
		} else {
			indexingService.getLog().info(NLS.bind(Messages.getServerString("AbstractIndexAgent.Deleting"), agentName(), name)); //$NON-NLS-1$
		}
	}
	protected void logReindexStop (Long durationSeconds) {
		if (isConsumerPrivate() ) {
			indexingService.getLog().info(NLS.bind(Messages.getServerString("AbstractIndexAgent.ReindexingDurationPrivate"), agentName(), durationSeconds));  //$NON-NLS-1$
		} else {
			indexingService.getLog().info(NLS.bind(Messages.getServerString("AbstractIndexAgent.ReindexingDuration"), agentName(), name, durationSeconds));  //$NON-NLS-1$
		}
	}
	protected String modelDisplayString(Model model) {
		// Serialises the model with its default writer and a null base URI, decoding the bytes
		// with the platform charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream(100);
		RDFWriter writer = model.getWriter();
		writer.write(model, out, null);
		return out.toString();
	}

	/**
	 * Optimize the index.
	 * @param uuid the optimization id
	 * @param attributes the optimization attributes
	 */
	public void optimize(UUID uuid, String... attributes) {
		// The base version only resets the counter run() uses to schedule it; subclasses do the
		// actual optimization.
		workSinceOptimized = 0;
	}

	protected abstract int pendingTasksCount();

	/**
	 * Perform the given task.
	 *
	 * @param task
	 *            the {@link Task} to perform
	 *
	 * @return the amount of work performed
	 */
	public abstract int perform(Task task);

	/**
	 * Persist the last processed timestamp to some kind of store.
	 */
	protected abstract void persist();

	protected  void stopUnusedVersionsCleanUp() {

	}

	/**
	 * Poll for new work while no task is pending.
	 *
	 * @return true if new work was found and idling should not proceed, false otherwise.
	 */
	protected boolean poll() {
		return false;
	}

	public abstract void prepareReindex();

	protected String processName() {
		// The name is cached after the first call, so it is stable for the agent's lifetime.
		if (processName != null) return processName;
		// Build a base name for the indexing thread;
		String baseName = indexingService.getProcessQualification() + JFS_PREFIX + processNameSuffix();
		ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
		// Climbs to the root thread group so the duplicate check sees every live thread in the
		// JVM.
		ThreadGroup parent = threadGroup.getParent();
		while (parent != null) {
			threadGroup = parent;
			parent = threadGroup.getParent();
		}
		Thread[] activeThreads = new Thread[threadGroup.activeCount()];
		// enumerate() fills at most the array's length, so a full array may have cut threads off;
		// it is doubled until a call returns fewer entries.
		while (threadGroup.enumerate(activeThreads, true) == activeThreads.length) {
			activeThreads = new Thread[activeThreads.length * 2];
		}
		// We assume that there is only one thread with the base name
		for (int i = 0; i < activeThreads.length; i++) {
			if (activeThreads[i] != null) {
				String threadName = activeThreads[i].getName();
				// If a thread already uses the base name, the consumer key is appended, for
				// example "base" becomes "base.K".
				if (baseName.equals(threadName)) {
					baseName = baseName + "." + getConsumerKey(); //$NON-NLS-1$
				}
			}
		}
		processName = baseName;
		return processName;
	}

	protected abstract String progressName();

	protected abstract String indexerMode();

	protected abstract String indexerType();

	protected abstract String indexType();

	private void logCorruptIndex(CorruptionType indexCorruption) {
		// Skipped while a reindex command runs. MISSING_TIMESTAMP and DIRTY_SAVE share one
		// message, and PUBLIC_URL_MISMATCH reaches the default branch and logs nothing.
		if (HttpIndexingService.isReindexCommandRunning) {
			return;
		}
		String uri = indexingService.getRepositoryQualificationBuilder().toString();
		switch (indexCorruption) {
		case MISSING_TIMESTAMP:
		case DIRTY_SAVE:
			if (isConsumerPrivate()) {
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.CorruptedTimestampPrivate"), agentName(), uri)); //$NON-NLS-1$
            }
            else
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.CorruptedTimestampApp"), agentName(),  name, uri)); //$NON-NLS-1$
			break;
		case VERSION_MISMATCH:
			if (isConsumerPrivate()) {
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.IndexVersionMismatchPrivate"), //$NON-NLS-1$
						agentName(), String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
            }
            else
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.IndexVersionMismatchApp"), //$NON-NLS-1$
					agentName(), name, String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
			break;
		case VERSION_MISMATCH_MERGE_REQUIRED:
			if (isConsumerPrivate()) {
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.IndexVersionMismatchMergeRequiredPrivate"), //$NON-NLS-1$
						agentName(), String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
            }
            else
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.IndexVersionMismatchMergeRequiredApp"), //$NON-NLS-1$
					agentName(), name, String.valueOf(lastPersistedVersion), String.valueOf(INDEX_VERSION), uri));
			break;
		case INDEX_MISMATCH:
			if (isConsumerPrivate())
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.IndexMismatchDBPrivate"), agentName(), uri)); //$NON-NLS-1$
            else
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.IndexMismatchDB"), agentName(), name, uri)); //$NON-NLS-1$
			break;
		default:
			break;
		}

	}

	public synchronized void renderProgress(PrintStream out) {
		// Writes one XML fragment per agent. The nodeId and indexType elements are omitted when
		// null.
		String indexerStatusTag = progressName();
		out.append("  <"); //$NON-NLS-1$
		out.append(indexerStatusTag);
		out.append(">\n"); //$NON-NLS-1$
		out.append("    <jazz:indexerStatus>\n"); //$NON-NLS-1$
		String nodeId = indexingService.getLocalNodeId();
		if (nodeId != null) {
			out.append("      <jazz:nodeId>"); //$NON-NLS-1$
			out.append(nodeId);
			out.append("</jazz:nodeId>\n"); //$NON-NLS-1$
		}
		out.append("      <jazz:indexName>"); //$NON-NLS-1$
		out.append(name);
		out.append("</jazz:indexName>\n"); //$NON-NLS-1$
		String indexType = indexType();
		if (indexType != null) {
			out.append("      <jazz:indexType>"); //$NON-NLS-1$
			out.append(indexType);
			out.append("</jazz:indexType>\n"); //$NON-NLS-1$
		}
		out.append("      <jazz:consumerKey>"); //$NON-NLS-1$
		out.append(getConsumerKey());
		out.append("</jazz:consumerKey>\n"); //$NON-NLS-1$
		int backlogCount = getBacklogCount();
		out.append("      <jazz:backlog rdf:datatype=\"http://www.w3.org/2001/XMLSchema#int\">"); //$NON-NLS-1$
		out.append(Integer.toString(backlogCount));
		out.append("</jazz:backlog>\n"); //$NON-NLS-1$
		long remainingTime = getRemainingTime();
		out.append("      <jazz:remainingTime rdf:datatype=\"http://www.w3.org/2001/XMLSchema#long\">"); //$NON-NLS-1$
		out.append(Long.toString(remainingTime));
		out.append("</jazz:remainingTime>\n"); //$NON-NLS-1$

		out.append("      <jazz:lastProcessedXSD rdf:datatype=\"http://www.w3.org/2001/XMLSchema#dateTime\">"); //$NON-NLS-1$
		out.append(DateFormatterUtil.formatTimeXSD(new Timestamp(lastProcessedTimestamp)));
		out.append("</jazz:lastProcessedXSD>\n"); //$NON-NLS-1$
		out.append("      <jazz:lastProcessed rdf:datatype=\"http://www.w3.org/2001/XMLSchema#dateTime\">"); //$NON-NLS-1$
		out.append(DateFormatterUtil.formatTimeRFC822(new Timestamp(lastProcessedTimestamp)));
		out.append("</jazz:lastProcessed>\n"); //$NON-NLS-1$
		out.append("      <jazz:lastReceived rdf:datatype=\"http://www.w3.org/2001/XMLSchema#dateTime\">"); //$NON-NLS-1$
		out.append(DateFormatterUtil.formatTimeRFC822(new Timestamp(lastReceivedTimestamp)));
		out.append("</jazz:lastReceived>\n"); //$NON-NLS-1$
		long indexSize = getIndexSize();
		out.append("      <jazz:indexSize rdf:datatype=\"http://www.w3.org/2001/XMLSchema#long\">"); //$NON-NLS-1$
		out.append(Long.toString(indexSize));
		out.append("</jazz:indexSize>\n"); //$NON-NLS-1$

		String availibility;
		// Same precedence as collectProgress(), but it emits the JFSConstants resource URIs and
		// reports an unconnectable index as disconnected.
		if (aborted)
			availibility = JFSConstants.JAZZ_AVAILABILITY_ABORTED;
		else if (migrationInProgress)
			availibility = JFSConstants.JAZZ_AVAILABILITY_MIGRATION_IN_PROGRESS;
		else if (isRecoveringIndex())
			availibility = JFSConstants.JAZZ_AVAILABILITY_RECOVERING;
		else if (indexingService.isSuspending())
			availibility = JFSConstants.JAZZ_AVAILABILITY_SUSPENDING;
		else if (indexingService.isResuming())
			availibility = JFSConstants.JAZZ_AVAILABILITY_RESUMING;
		else if (indexingService.isSuspended())
			availibility = JFSConstants.JAZZ_AVAILABILITY_SUSPENDED;
		else if (cannotConnect())
			availibility = JFSConstants.JAZZ_AVAILABILITY_DISCONNECTED;
		else
			availibility = JFSConstants.JAZZ_AVAILABILITY_AVAILABLE;
		out.append("      <jazz:availability rdf:resource=\""); //$NON-NLS-1$
		out.append(availibility);
		out.append("\"/>\n"); //$NON-NLS-1$

		try {
			// If the server-mode lookup fails, the error is logged and the serverMode element is
			// left out, while the closing tags are still written.
			IPrimaryAndBackupServersManager primaryAndBackupServersManager = indexingService.getService(IPrimaryAndBackupServersManager.class);
			String mode;
			if (primaryAndBackupServersManager.isRunningOnBackupServer(IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS)) {
				mode = "http://jazz.net/xmlns/foundation/1.0/server_mode/backup"; //$NON-NLS-1$
			} else {
				mode = "http://jazz.net/xmlns/foundation/1.0/server_mode/primary"; //$NON-NLS-1$
			}
			out.append("      <jazz:serverMode rdf:resource=\""); //$NON-NLS-1$
			out.append(mode);
			out.append("\"/>\n"); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			indexingService.getLog().error(e);
		}
		out.append("    </jazz:indexerStatus>\n"); //$NON-NLS-1$
		out.append("  </"); //$NON-NLS-1$
		out.append(indexerStatusTag);
		out.append(">\n"); //$NON-NLS-1$
	}

	/**
	 * Report that recent index updates has been aborted due to an {@link Error}.
	 *
	 * @param error
	 */
	protected void reportErrorStoppedIndexing(Error error) {
		// Only the error's class name is kept, for the ErrorStoppedIndexing diagnostic.
		addIndexAgentProblem(IndexAgentProblem.ErrorStoppedIndexing);
		this.errorStoppedIndexingError = error.getClass().getName();
	}

	protected void reportIndexAheadOfDatabase(String dbTime, String indexTime) {
		// The times are stored before the flag is set, so diagnose() finds them whenever the bit
		// is visible.
		this.indexAheadOfDatabaseIndexTime = indexTime;
		this.indexAheadOfDatabaseDbTime = dbTime;
		addIndexAgentProblem(IndexAgentProblem.IndexAheadOfDatabase);
	}

	private void addIndexAgentProblem(int indexAgentProblem) {
		// Bits accumulate until restoreTimestamp() clears them. A problem in CannotConnectMask
		// also forces the agent to report that it cannot connect.
		indexAgentProblemFlag |= indexAgentProblem;
		// Only disconnect if the problem is fatal
		if ((indexAgentProblem & IndexAgentProblem.CannotConnectMask) != 0) {
			forceCannotConnect(true);
		}
	}

	protected abstract void forceCannotConnect(boolean forced);

	/**
	 * Enqueue a task to be executed as soon as possible.
	 *
	 * @param task
	 */
	public synchronized void request(Task task) {
		// If the tail reaches the array end, live tasks are shifted to the front when there is
		// room, otherwise the array doubles. Example: length 100 with startTask 40 moves the 60
		// live tasks to slots 0..59, nulls 60..99 and puts the new task at 60. With startTask 0, a
		// 200-slot array receives all 100 and the new task at 100.
		int len = pendingTasks.length;
		if (++endTask == len) {
			if (startTask != 0) {
				int oldEnd = endTask;
				endTask -= startTask;
				System.arraycopy(pendingTasks, startTask, pendingTasks, 0, endTask);
				startTask = 0;
				for (int i = endTask; i < oldEnd; i++) {
					pendingTasks[i] = null;
				}
			} else {
				Task[] temp = new Task[len * 2];
				System.arraycopy(pendingTasks, startTask, temp, 0, endTask);
				pendingTasks = temp;
			}
		}
		pendingTasks[endTask] = task;

		// these task kinds do not update the last received timestamp
		switch (task.kind()) {
		case Task.K_CONSISTENCY_CHECK:
		case Task.K_POLLING:
			break;
		default:
			lastReceivedTimestamp = task.timestamp();
			break;
		}
	}

	protected abstract void reset() throws TeamRepositoryException;

	protected abstract void prepareIndexForReconnection();


	/** Restart from the last processed time stamp. */
	public synchronized void restart(boolean log) {
		// Empties the queue and stops the current task first. It then either aligns the timestamp
		// for migration or queues the rebuild the restart mode needs, re-enables the agent and
		// ensures the thread runs.
		deleteAllPending();

		if (isMigrationInProgress()) {
			// don't process resources while indexes are migrated

			// update last procecessed timestamp for migration tasks
			switch (restartMode) {
			case Task.K_CONSISTENCY_CHECK:
			case Task.K_CRASH_RECOVERY:
			case Task.K_MIGRATION:
			case Task.K_EMPTY_INDEX:
			case Task.K_INITIAL_EMPTY_INDEX:
				try {
					IResource lastModifiedResource = Queries.queryForLastModifiedResourceOrBaselineOrReindexRequest(serverQueryService, itemService, 0L);
					if (lastModifiedResource != null ) { // reset last proccessed time stamp
						setLastProcessedTimestamp(lastModifiedResource.getModified().getTime(), HttpResourceUtil.getRevisionURI(lastModifiedResource));
					}
				} catch (TeamRepositoryException e) {
					indexingService.getLog().error("", e); //$NON-NLS-1$
				}
				break;
			}

			// Cleared so that a later restart() does not repeat the same adjustment.
			restartMode = Task.K_NONE;
		} else {
			requestRebuildIfNeeded();
		}

		// Forced to 0 and then raised to 1, so the agent ends enabled however many disable() calls
		// came before.
		enableCount = 0;
		enable();

		// A thread is started only if none is recorded. As a daemon it does not keep the JVM
		// alive.
		if (processingThread == null) {
			processingThread = new Thread(this, processName());
			processingThread.setDaemon(true);
			processingThread.start();
		}

		if (log)
			logConnected();
	}

	private void requestRebuildIfNeeded() {
		// Migration and consistency checks are queued directly. Crash recovery and both
		// empty-index modes build a rebuild task starting from the newest resource in the
		// database. Any other mode queues nothing.
		rebuildTask = null;
		switch (restartMode) {
		case Task.K_MIGRATION:
			request(Task.newMigration(lastProcessedTimestamp,  getCurrentTimeMillis(), lastPersistedVersion));
			break;
		case Task.K_CONSISTENCY_CHECK:
			request(Task.newConsistencyCheck(lastProcessedTimestamp, getCurrentTimeMillis()));
			break;
		case Task.K_CRASH_RECOVERY:
		case Task.K_EMPTY_INDEX:
		case Task.K_INITIAL_EMPTY_INDEX:
			long modified;
			String uri;
			try {
				IResource lastModifiedResource = Queries.queryForLastModifiedResourceOrBaselineOrReindexRequest(serverQueryService, itemService, 0L);
				// An empty database gives modified 0 and uri null. A query failure falls back to
				// the current time, also with a null uri.
				modified = lastModifiedResource != null ? lastModifiedResource.getModified().getTime() : 0L;
				uri = lastModifiedResource != null ? lastModifiedResource.getUri() : null;
			} catch (TeamRepositoryException e) {
				indexingService.getLog()
				.error(Messages.getServerString("AbstractIndexAgent.ErrorWhileTryingRecoverCorruptIndex"), e);//$NON-NLS-1$
				modified = getCurrentTimeMillis();
				uri = null;
			}
			rebuildTask = Task.newCrashRecovery(modified, uri, restartMode);
			// Only a LiveIndexAgent queues the rebuild here; other subclasses find it in
			// rebuildTask.
			if (this instanceof LiveIndexAgent) {
				request(rebuildTask);
			}

			break;
		}
	}

	/**
	 * Check the status of a parsed index timestamps and return an IndexStoreStatus instance.
	 * Log if needed any warning about the index status.
	 * @param result
	 * @param indexRepositoryRootIdParam the root id of the repository currently used to store indexes, null to look it up from the index
	 */
	public IndexStoreStatus checkAndLogIndexStoreStatus(IndexStoreInfo result, String indexRepositoryRootIdParam) {
		// Checks run in a fixed order and the first hit decides: repository ownership, disk
		// corruption, a missing timestamp, an empty or unconnectable store, an older major
		// version, database reachability, the index being ahead of the database, and finally
		// whether the last processed resources exist.
		boolean indexAheadOfDatabase = false;
		boolean indexMismatch = false;
		String indexRepositoryRootId = indexRepositoryRootIdParam;
		// The ownership check runs only when the caller passed no root id. A store that records no
		// root id skips it here, but then gets the resource existence check below.
		if (indexRepositoryRootId == null) {
			// attempt to recover corrupted index
			indexRepositoryRootId = findIndexRepositoryRootId();
			if (indexRepositoryRootId != null) {
				// check if index belongs to current server
				String repoRootId = resourceService.getRepositoryRootId();
				if (!indexRepositoryRootId.equals(repoRootId)) {
					logCorruptIndex(CorruptionType.INDEX_MISMATCH);
					return IndexStoreStatus.INDEX_MISMATCH;
				}
			}
		}
		// The IndexStoreInfo constants are sentinels, so identity comparison selects them.
		if (result == IndexStoreInfo.CORRUPTED_DISK_INDEX) {
			logCorruptIndex(CorruptionType.DIRTY_SAVE);
			return IndexStoreStatus.DIRTY_SAVE;
		}
		if (result == IndexStoreInfo.TIMESTAMP_MISSING_IN_INDEX) {
			logCorruptIndex(CorruptionType.MISSING_TIMESTAMP);
			return IndexStoreStatus.MISSING_TIMESTAMP;
		}
		if (result == IndexStoreInfo.EMPTY_DISK_INDEX) {
			return IndexStoreStatus.EMPTY_DISK_INDEX;
		}
		if (result == IndexStoreInfo.UNCONNECTABLE_INDEX) {
			return IndexStoreStatus.UNCONNECTABLE_INDEX;
		}
		// using this double cast to get rid of the approximation
		if (result.indexVersionMismatch() && (int)INDEX_VERSION - (int)result.getIndexVersion() >= 1) {
			logCorruptIndex(CorruptionType.VERSION_MISMATCH);
			return IndexStoreStatus.VERSION_MISMATCH;
		}
		// Now check if the index is ahead of the database
		long lastModified;
		try {
			lastModified = Queries.queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequest(serverQueryService, resourceService);
		} catch (TeamRepositoryException e) {
			indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.DiagnosticDatabaseUnreachable"), e); //$NON-NLS-1$
			return IndexStoreStatus.DATABASE_UNREACHABLE;
		}
		// Example: the index recorded 1500 but the newest database resource was modified at 1200,
		// so the index claims changes the database does not have.
		if (result.getLastProcessedTimestamp() > lastModified) {
			indexAheadOfDatabase = true;
		}
		if (indexAheadOfDatabase) {
			String dbTime = DateFormatterUtil.formatTimeXSD(new Date(lastModified));
			String indexTime = DateFormatterUtil.formatTimeXSD(new Date(result.getLastProcessedTimestamp()));
			logIndexAheadOfDatabase(dbTime, indexTime, result.getLastProcessedTimestampURIs());
			reportIndexAheadOfDatabase(dbTime, indexTime);
			return IndexStoreStatus.AHEAD_OF_THE_DB;
		}
		// The existence check runs only when no repository root id is known, as the fallback way
		// to detect an index from another repository.
		if (indexRepositoryRootId == null) {
			// check resources under the last processed timestamp exist in the current repository.
			if (result.getLastProcessedTimestampURIs() != null) {
				loop: for (String uri : result.getLastProcessedTimestampURIs()) {
					String baseUri = uri;
					// Example: "res/1?revision=R" splits into base "res/1" and revision "R". A
					// revision that is not a valid UUID is itself treated as a mismatch, while a
					// URI without the parameter is checked with a null UUID.
					int paramIndex = uri.indexOf("?revision="); //$NON-NLS-1$
					UUID uuid = null;
					if (paramIndex > 0) {
						baseUri = uri.substring(0, paramIndex);
						String rev = uri.substring(paramIndex + "?revision=".length()); //$NON-NLS-1$
						try {
							uuid = UUID.valueOf(rev);
						} catch (IllegalArgumentException e) {
							indexMismatch = true;
							break loop;
						}
					}
					// A missing resource counts as a mismatch only if the resource service does
					// not mark that URI as ignored. The first mismatch ends the loop.
					if (!resourceService.resourceExists(baseUri, uuid) && !resourceService.mustBeIgnored(baseUri)) {
						indexMismatch = true;
						break loop;
					}
				}
			}
		}
		if (indexMismatch) {
			logCorruptIndex(CorruptionType.INDEX_MISMATCH);
			return IndexStoreStatus.INDEX_MISMATCH;
		}
		return IndexStoreStatus.OK;
	}

	/**
	 * Restore the last processed timestamp from the index store and choose the restart mode accordingly.
	 */
	protected void restoreTimestamp() {
		// State is reset before any check, so every early return below leaves timestamp 0, an
		// empty URI list and the default restart mode, with the matching problem flag set.
		synchronized (lastProcessedLock) {
			lastProcessedTimestamp = 0;
			lastProcessedTimestampURIs = new ArrayList<String>(3);
		}
		restartMode = defaultRestartMode();
		indexAgentProblemFlag = 0;
		// detect and recover index store corruption
		String indexRepositoryRootId = findIndexRepositoryRootId();
		if (indexRepositoryRootId != null) {
			// check if index belongs to current server
			String repoRootId = resourceService.getRepositoryRootId();
			// A store that belongs to another repository is flagged at once and never read
			// further.
			if (!indexRepositoryRootId.equals(repoRootId)) {
				logCorruptIndex(CorruptionType.INDEX_MISMATCH);
				addIndexAgentProblem(IndexAgentProblem.IndexMismatch);
				return;
			}
		}
		IndexStoreInfo result;
		try {
			result = findLastProcessedTimestamp();
		} catch (TeamRepositoryException e) {
			indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.ExceptionForCorruption"), agentName()), e); //$NON-NLS-1$
			// A failure to read the store is treated like a dirty save, so it is flagged as a
			// corrupted index.
			result = IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}
		if (result.indexVersionMismatch()) {
			// Recorded before classification so that log and diagnostic messages can show the
			// stored version.
			lastPersistedVersion = result.getIndexVersion();
		}
		IndexStoreStatus status = checkAndLogIndexStoreStatus(result, indexRepositoryRootId);

		// set the summary problem flags according to status
		if (status == IndexStoreStatus.DIRTY_SAVE) {
			addIndexAgentProblem(IndexAgentProblem.CorruptedIndex);
			return;
		} else if (status == IndexStoreStatus.MISSING_TIMESTAMP) {
			addIndexAgentProblem(IndexAgentProblem.CorruptedIndex);
			return;
		}
		if (status == IndexStoreStatus.EMPTY_DISK_INDEX) {
			boolean hasDataInDatabase = logIndexMissing();
			// An empty store is rebuilt either way. K_EMPTY_INDEX is used when logIndexMissing()
			// found enough old data in the database, otherwise K_INITIAL_EMPTY_INDEX.
			restartMode = hasDataInDatabase ? Task.K_EMPTY_INDEX : Task.K_INITIAL_EMPTY_INDEX;
		} else if (status == IndexStoreStatus.UNCONNECTABLE_INDEX) {
			restartMode = Task.K_NONE;
		} else {

			// An older major version cannot be migrated. A stored 2.5 lies in [2.1, 3.0) and is
			// flagged merge-required, while a stored 1.0 is flagged as a plain major mismatch. Any
			// other version difference switches the restart mode to migration.
			if (result.indexVersionMismatch()) {
				if (status == IndexStoreStatus.VERSION_MISMATCH) {
					// Versions from 2.1 up to 3.0 can be repaired by a merge
					if (2.1f <= lastPersistedVersion && lastPersistedVersion < 3.0) {
						addIndexAgentProblem(IndexAgentProblem.MajorVersionMismatchMergeRequired);
					} else {
						addIndexAgentProblem(IndexAgentProblem.MajorVersionMismatch);
					}
					return;
				}
				restartMode = Task.K_MIGRATION;
			}

			if (status == IndexStoreStatus.DATABASE_UNREACHABLE) {
				addIndexAgentProblem(IndexAgentProblem.DatabaseUnreachable);
				return;
			}

			if (status == IndexStoreStatus.AHEAD_OF_THE_DB) {
				// Unlike the normal path below, the stored timestamp is kept without its URI list,
				// which stays empty from the reset above.
				lastProcessedTimestamp = result.getLastProcessedTimestamp();
				if (lastProcessedTimestamp == 0) {
					logLastProcessedReset();
				}
			} else {
				if (status == IndexStoreStatus.INDEX_MISMATCH) {
					addIndexAgentProblem(IndexAgentProblem.IndexMismatch);
					return;
				}

				// Both values are replaced together under the lock, so alreadyProcessed() never
				// sees a timestamp paired with another timestamp's URIs.
				synchronized (lastProcessedLock) {
					lastProcessedTimestamp = result.getLastProcessedTimestamp();
					lastProcessedTimestampURIs = result.getLastProcessedTimestampURIs();
					if (lastProcessedTimestamp == 0) {
						logLastProcessedReset();
					}
				}
			}

		}
	}

	/**
	 * Loops until stopProcessingThread() clears processingThread. A disabled agent sleeps in 250
	 * ms steps, and an enabled idle agent polls, then calls idling() once per idle period after
	 * NOTIFY_IDLE_AFTER ms. Otherwise it performs the head task, updates the timestamp and
	 * statistics, and dequeues it.
	 */
	@Override
	public void run() {
		resourceService.setAdminContextForThisThread();
		long lastIdlingTime = 0, lastTimestamp = 0;
		boolean idling = false;
		while (processingThread != null) {
			try {
				Task task = current();
				if (task == null) {
					if (enableCount <= 0) {
						sleep(250);
					} else {
						long currentTimeMillis = System.currentTimeMillis();
						// lastIdlingTime is 0 only on the first idle pass after work, which marks
						// the start of the idle period.
						if (lastIdlingTime == 0) {
							lastIdlingTime = lastTimestamp = currentTimeMillis;
							idling = true;
						}
						// When poll() finds work, the next pass runs at once and the idle
						// countdown continues; idling() fires only after 10 s without a task.
						if (!poll()) {
							if (idling && (currentTimeMillis - lastTimestamp) >= NOTIFY_IDLE_AFTER) {
								idling(lastTimestamp);
								idling = false;
							}

							sleep(250);

						}
					}
					continue;
				}
				// A task ends the idle period, so the next empty queue starts a new 10 s
				// countdown.
				lastIdlingTime = lastTimestamp = 0;
				idling = false;
				long time = System.currentTimeMillis();
				int workAmount = 0;
				try {
					executing = true;
					workAmount = perform(task);

					// The post-increment means the check sees the old count: starting from 0, the
					// 1001st performed task triggers optimize().
					if (workSinceOptimized++ >= OPTIMIZE_EVERY) {
						optimize(null);
					}
				} finally {
					// Internal tasks do not update the last processed timestamp.
					try {
						// A cancelled task never advances the timestamp, so its change is treated
						// as not yet processed.
						if (!task.isCanceled()) {
							switch (task.kind()) {
							case Task.K_REINDEX:
							case Task.K_CONSISTENCY_CHECK:
							case Task.K_CREATE_BASELINE:
							case Task.K_UPDATE_BASELINE:
							case Task.K_DELETE_BASELINE:
							case Task.K_REINDEX_BASELINE:
							case Task.K_POLLING:
							case Task.K_CRASH_RECOVERY:
							case Task.K_MIGRATION:
							case Task.K_EMPTY_INDEX:
							case Task.K_INITIAL_EMPTY_INDEX:
							case Task.K_CLEANUP_UNUSED_VERSIONS:
							case Task.K_INDEXES_COMPACTION:
							case Task.K_NONE:
								break; // Do nothing
							// Only resource-change kinds reach here and advance the timestamp with
							// their resource URI.
							default:
								setLastProcessedTimestamp(task.timestamp(), task.resourceURI());
								break;
							}
						}
						totalProcessed++; // Keep track of number of tasks processed
						updateStats(time, workAmount);

						finished(task, time);

						// Dequeuing comes after finished(), and executing is cleared only after
						// that. This keeps a waiter in disableAndWaitForCurrentTaskCompletion()
						// blocked until the task is fully cleaned up.
						advanceToNext();
					} finally {
						executing = false;
					}

				}
			} catch (RuntimeException e) {
				// With the thread being stopped, the error just ends the loop. Otherwise
				// restart(true) runs on this same thread: executing is already false, so its wait
				// ends at once, and processingThread is still set, so no second thread starts.
				if (processingThread == null) {
					indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorWhileIndexingShuttingDown3"), agentName()), e); //$NON-NLS-1$
					return;
				}
				indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorStoppedIndexing5"), agentName()), e); //$NON-NLS-1$
				restart(true);
			} catch (ThreadDeath e) {
				throw e;
			} catch (VirtualMachineError e) {
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorStoppedIndexing6"), agentName()), e); //$NON-NLS-1$
				reportErrorStoppedIndexing(e);
				aborted = true;
				return;
			} catch (Error e) {
				if (processingThread == null) {
					indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorWhileIndexingShuttingDown4"), agentName()), e); //$NON-NLS-1$
					return;
				}
				indexingService.getLog().error(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorStoppedIndexing4"), agentName()), e); //$NON-NLS-1$
				reportErrorStoppedIndexing(e);
				aborted = true;
				return;
			}
		}
	}

	public abstract int scope();

	/**
	 * Set the last processed timestamp and persist it if needed.
	 *
	 * @param timestamp
	 * @param resourceURI
	 */
	protected void setLastProcessedTimestamp(long timestamp, String resourceURI) {
		// Example: at 1000 with URIs [a], a call (1000, b) gives [a, b]; (1200, c) clears the list
		// to [c] and moves to 1200; (900, d) is ignored.
		synchronized (lastProcessedLock) {
			//Make sure we don't go back in time
			if (timestamp < lastProcessedTimestamp) {
				return;
			}
			if (timestamp != lastProcessedTimestamp) {
				lastProcessedTimestampURIs.clear();
				lastProcessedTimestamp = timestamp;
			}
			if (resourceURI != null) {
				lastProcessedTimestampURIs.add(resourceURI);
			}
		}
		// While disabled the in-memory value still advances, but nothing is persisted.
		if (enableCount <= 0) {
			return;
		}
		// Persists immediately when the value drops below the last persisted one, for instance
		// after resetLastProcessedTimestamp(). Otherwise it persists at most once per
		// persistTimestampEvery ms. A change within that interval waits for a later call or for
		// idling().
		if (timestamp < lastPersistedTimestamp || (timestamp != lastPersistedTimestamp && System.currentTimeMillis() - lastTimestampPersistingTime >= indexingService.persistTimestampEvery)) {
			lastTimestampPersistingTime = System.currentTimeMillis();
			lastPersistedTimestamp = timestamp;
			persist();
		}
	}

	/**
	 * The reset is not persisted here; the next setLastProcessedTimestamp() persists it at once,
	 * since its value is then below lastPersistedTimestamp.
	 */
	protected void resetLastProcessedTimestamp() {
		synchronized (lastProcessedLock) {
			lastProcessedTimestampURIs.clear();
			lastProcessedTimestamp = 0;
			logLastProcessedReset();
		}
	}
	protected void logLastProcessedReset(){
		// The unthrown RuntimeException only supplies a stack trace showing which caller reset the
		// timestamp.
		Log log = indexingService.getIndexingServiceLog();
		if (log.isDebugEnabled()) {
			log.debug("LastProcessed reset to 0", new RuntimeException());
		}
	}
	public void setMigrationInProgress(boolean isMigrationInProgress) {
		migrationInProgress = isMigrationInProgress;
	}

	/**
	 * @param backupInProgress
	 */
	public void setBackupInProgress(boolean backupInProgress) {
		// The running task is awaited without cancellation so the backup sees a consistent index.
		// Because of enable()'s rule, one enable() undoes one disable() here.
		if (backupInProgress) {
			disableAndWaitForCurrentTaskCompletion(false);
		} else {
			enable();
		}
	}

	protected void stopProcessingThread() {
		// Clearing the field under the monitor makes run() leave its loop; join() then waits for
		// the thread to end, and an interrupt abandons the wait.
		Thread thread = processingThread;
		try {
			if (thread != null) {
				synchronized(this) {
					processingThread = null;
				}
				thread.join();
			}
		} catch (InterruptedException e) {}
	}

	/**
	 * The pending count comes from the queue indices, and at most the first 15 queued tasks are
	 * listed.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer(10);
		result.append(getClass().getSimpleName());
		result.append('\n');
		result.append("Name:"); //$NON-NLS-1$
		result.append(name);
		result.append('\n');
		result.append("Index:"); //$NON-NLS-1$
		result.append(index);
		result.append('\n');
		result.append("Enable count:"); //$NON-NLS-1$
		result.append(enableCount);
		result.append('\n');
		int size = endTask - startTask + 1;
		result.append("Pending tasks:"); //$NON-NLS-1$
		result.append(size);
		result.append('\n');
		for (int i = 0; i < size && i < 15; i++) {
			result.append(i);
			result.append(" - task[");
			result.append(i);
			result.append("]: ");
			result.append(pendingTasks[startTask + i]);
			result.append('\n');
		}
		result.append("Last processed timestamp:"); //$NON-NLS-1$
		result.append(this.lastProcessedTimestamp);
		result.append('\n');
		result.append("Last processed uris:"); //$NON-NLS-1$
		result.append(this.lastProcessedTimestampURIs);
		result.append('\n');
		return result.toString();
	}

	protected void updateStats(long time, int workAmount){
		// Tasks with no work are ignored. Only single-unit tasks enter the window. Once 30 samples
		// exist, each new one replaces the oldest: with slot 0 holding 40 ms, a 25 ms sample
		// lowers the sum by 15 and the index moves to 1.
		if (workAmount == 0){
			return;
		}
		long currentTime = System.currentTimeMillis();
		long processTime = currentTime - time;
		totalExecuteTime += processTime;
		// only track atomic work
		if (workAmount == 1) {
			int lastAtomicExecuteTimeIndex = lastAtomicExecuteIndex;
			if (totalAtomicWork >= MAX_ATOMIC_STATS) {
				totalLastAtomicExecuteTime -= lastAtomicExecuteTimes[lastAtomicExecuteTimeIndex];
			}
			totalLastAtomicExecuteTime += processTime;
			lastAtomicExecuteTimes[lastAtomicExecuteTimeIndex] = processTime;
			lastAtomicExecuteIndex = (lastAtomicExecuteTimeIndex + 1) % MAX_ATOMIC_STATS;
			totalAtomicWork += workAmount;
		}

	}

	public abstract void backupIndexes(ZipOutputStream zos, String prefix) throws IOException;

	public abstract long getBackupIndexSize(String prefix) throws IOException;
	public abstract void clearBackup(String prefix) throws IOException;

	public boolean hasProcessedResouces () {
		// False only when nothing has been processed yet in a consistency-check or empty-index
		// restart mode; every other combination counts as processed.
		if (processedResources == 0 && (restartMode == Task.K_CONSISTENCY_CHECK || restartMode == Task.K_INITIAL_EMPTY_INDEX || restartMode == Task.K_EMPTY_INDEX) ) {
			return false;
		}
		return true;
	}
	public boolean hasDetectedCrash() {
		// True when restoreTimestamp() chose crash recovery as the restart mode.
		if (restartMode == Task.K_CRASH_RECOVERY) {
			return true;
		}
		return false;
	}


	/**
	 * Kinds of store corruption attached to IndexStoreStatus values and used to pick the message
	 * in logCorruptIndex().
	 */
	private static enum CorruptionType {
		MISSING_TIMESTAMP,
		DIRTY_SAVE,
		VERSION_MISMATCH,
		VERSION_MISMATCH_MERGE_REQUIRED,
		INDEX_MISMATCH,
		PUBLIC_URL_MISMATCH
	}

	public void diagnoseUnusedVersionsCleanUp(DiagnosticResult result) {

	}

	public void diagnoseCompaction(DiagnosticResult result) {

	}

	/**
	 * Receives one agent's progress row from collectProgress(), with the same availability values
	 * it computes.
	 */
	public interface IProgressCollector {
		public void accept(String nodeId, String indexName, boolean isPrivate, String indexerType, String indexType, String consumerKey, int backlog, long remainingTime, Date lastProcessedDate, Date lastReceivedDate, long indexSize, String availibility);
	}
}
