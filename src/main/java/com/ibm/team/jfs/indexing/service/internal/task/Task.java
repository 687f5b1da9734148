/*
 * Describes one unit of indexing work: a kind code, the resource URI it applies to, a timestamp
 * and a cancel flag. Static factories fix the kind for each operation and pick the class: plain
 * Task for create, update, delete and history work, ReindexTask for reindex and crash recovery,
 * ConsistencyCheckTask types for consistency, polling and migration, and the cleanup and
 * compaction types. label() maps the kind to the name that toString prints. Cancelling only sets a
 * flag that isCanceled reports.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

public class Task  {
	
	/**
	 * Kind codes stored in kind; label() names each one except K_INDEXES_COMPACTION and K_NONE,
	 * which give null.
	 */
	public static final int K_CREATE 					= 1;
	public static final int K_UPDATE 					= 2;
	public static final int K_DELETE 					= 3;
	public static final int K_REINDEX	 				= 4;
	public static final int K_CONSISTENCY_CHECK 		= 5;
	public static final int K_CREATE_BASELINE 			= 6;
	public static final int K_UPDATE_BASELINE 			= 7;
	public static final int K_DELETE_BASELINE 			= 8;
	public static final int K_REINDEX_BASELINE 			= 9;
	public static final int K_POLLING 					= 10;
	public static final int K_CRASH_RECOVERY 			= 11;
	public static final int K_MIGRATION 				= 12;
	public static final int K_EMPTY_INDEX = 13;
	public static final int K_INITIAL_EMPTY_INDEX = 14;
	public static final int K_DELETE_HISTORY = 15;
	public static final int K_CLEANUP_UNUSED_VERSIONS  = 16;
	public static final int K_INDEXES_COMPACTION  = 17;
	public static final int K_NONE  		            = 18;
	
	private int kind;
	/**
	 * Protected so subclasses can reach it directly; kind and resourceURI stay private.
	 */
	protected long timestamp;
	/**
	 * Set by cancel; no method here clears it.
	 */
	protected boolean canceled;
	
	
	private String resourceURI;
	
	/**
	 * Protected, so code outside the package and subclasses gets tasks from the static factories.
	 */
	protected Task(String resourceURI, int kind, long timestamp) {
		this.kind = kind;
		this.timestamp = timestamp;
		this.resourceURI = resourceURI;
	}

	public static Task newBaselineCreate(String resourceURI, long modified) {
		return new Task(resourceURI, K_CREATE_BASELINE, modified);
	}

	public static Task newBaselineDelete(String resourceURI, long modified) {
		return new Task(resourceURI, K_DELETE_BASELINE, modified);
	}

	/**
	 * Passes an empty storage-area array, so no storage area is listed and only the given baseline
	 * locations are in scope; newReindex is the mirror case with empty baselines.
	 */
	public static ReindexTask newBaselineReindex(String resourceURI, String[] locations, long modified) {
		return new ReindexTask(resourceURI, JFSConstants.EMPTY_STRING_ARRAY, locations, K_REINDEX_BASELINE, modified);
	}
	
	public static Task newBaselineUpdate(String resourceURI, long modified) {
		return new Task(resourceURI, K_UPDATE_BASELINE, modified);
	}

	public static ConsistencyCheckTask newConsistencyCheck(long since, long asOfDate) {
		return new ConsistencyCheckTask(K_CONSISTENCY_CHECK, since, asOfDate);
	}
	
	/**
	 * Both location arrays are null, which ReindexTask prints as all; the kind comes from
	 * natureOfReindex, so isCrashRecovery is true only when it equals K_CRASH_RECOVERY.
	 */
	public static ReindexTask newCrashRecovery(long modified, String uriOfLastModifiedResource, int natureOfReindex) {
		return new ReindexTask(uriOfLastModifiedResource, null , null, natureOfReindex, modified);
	}

	public static Task newIndexCreate(String resourceURI, long modified) {
		return new Task(resourceURI, K_CREATE, modified);
	}

	public static Task newIndexDelete(String resourceURI, long modified) {
		return new Task(resourceURI, K_DELETE, modified);
	}

	public static Task newIndexUpdate(String resourceURI, long modified) {
		return new Task(resourceURI, K_UPDATE, modified);
	}

	/**
	 * Declared as ConsistencyCheckTask, so callers must cast to MigrationTask to read
	 * lastPersistedVersion.
	 */
	public static ConsistencyCheckTask newMigration(long since, long asOfDate, float lastPersistedVersion) {
		return new MigrationTask(K_MIGRATION, since, asOfDate, lastPersistedVersion);
	}

	public static PollingTask newPolling(long since,
			long asOfDate, String changeInfo) {
		return new PollingTask(K_POLLING, since, asOfDate, changeInfo);
	}

	public static ReindexTask newReindex(String resourceURI, String[] locations, long modified){
		return new ReindexTask(resourceURI, locations, JFSConstants.EMPTY_STRING_ARRAY, K_REINDEX, modified);
	}

	public static Task newDeleteHistory(String resourceURI, long modified) {
		return new Task(resourceURI, K_DELETE_HISTORY, modified);
	}
	
	/**
	 * label() names this kind VVCGarbageCollector.
	 */
	public static Task newCleanUpUnusedVersionTask(String resourceURI, long modified)
	{
		return new  CleanUpUnusedVersions(resourceURI, K_CLEANUP_UNUSED_VERSIONS, modified);
	}
	public static Task newIndexesCompactionTask(String resourceURI,long modified)
	{
		return new  IndexesCompaction(resourceURI, K_INDEXES_COMPACTION, modified);
	}
	
	/**
	 * Only sets the flag that isCanceled returns.
	 */
	public void cancel() {
		canceled = true;
	}
	
	public boolean isCanceled() {
		return canceled; 
	}
	
	/**
	 * Default for every kind; ReindexTask and MigrationTask override it.
	 */
	public boolean isCrashRecovery() {
		return false;
	}
	
	public int kind() {
		return kind;
	}

	/**
	 * Returns null for K_INDEXES_COMPACTION, K_NONE and any unknown code.
	 */
	public String label() {
		switch(kind){
		case K_CREATE:  return "CreateIndex";
		case K_UPDATE:  return "UpdateIndex";
		case K_DELETE:  return "DeleteIndex";
		case K_REINDEX:  return "Reindex";
		case K_CONSISTENCY_CHECK:  return "ConsistencyCheck";
		case K_CREATE_BASELINE:  return "CreateBaseline";
		case K_UPDATE_BASELINE:  return "UpdateBaseline";
		case K_DELETE_BASELINE:  return "DeleteBaseline";
		case K_REINDEX_BASELINE:  return "ReindexBaseline";
		case K_POLLING:  return "Polling";
		case K_CRASH_RECOVERY:  return "CrashRecovery";
		case K_MIGRATION:  return "Migration";
		case K_EMPTY_INDEX: return "EmptyIndex";
		case K_INITIAL_EMPTY_INDEX: return "InitialEmptyIndex";
		case K_DELETE_HISTORY: return "DeleteHistory";
		case K_CLEANUP_UNUSED_VERSIONS: return "VVCGarbageCollector";
		default:  return null;
		}
	}
	
	public String resourceURI() {
		return resourceURI;
	}
	
	public long timestamp() {
		return timestamp;
	}

	/**
	 * A K_CREATE task for /r at timestamp 5 prints CreateIndex[uri: /r][timestamp: 5][canceled:
	 * false].
	 */
	public String toString() {
		// label() may be null for kinds without a label
		return new StringBuilder(String.valueOf(label()))
			.append("[uri: ")
			.append(resourceURI)
			.append("]")
			.append("[timestamp: ")
			.append(timestamp)
			.append("]")
			.append("[canceled: ")
			.append(canceled)
			.append("]")
			.toString();
	}

}
