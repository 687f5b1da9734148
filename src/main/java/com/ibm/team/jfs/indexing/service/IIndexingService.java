package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.common.internal.concurrent.Timeable;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Interface for indexing service implementation.
 */
public interface IIndexingService extends ITeamRestService {

	/**
	 * Search index base for accessing the search servlet. All search queries passed to
	 * this interface will be processed carefully to exclude private index, if necessary, to get search
	 * results from public index only.
	 */
	public static final int S_SEARCH = 1;

	/**
	 * Query index base for accessing the query servlet. All query queries passed to
	 * this interface will be processed so as to get query results from private index only and should be raw
	 * query strings.
	 */
	public static final int S_QUERY = 2;

	/**
	 * Private index group.
	 */
	public static final int INDEX_PRIVATE = 0x01;
	/**
	 * Public index group.
	 */
	public static final int INDEX_PUBLIC = 0x02;


	/**
	 * Clears the index store.
	 * 
	 * @throws TeamRepositoryException 
	 * 				  A {@link TeamRepositoryException} object thrown.
	 */
	public void clearIndexStore() throws TeamRepositoryException;

	/**
	 * Forces creation of index agents for all consumer and fragment types configured in the repository.
	 * 
	 * @throws TeamRepositoryException 
	 * 				  A {@link TeamRepositoryException} object thrown.
	 */
	public void createAllIndexAgents() throws TeamRepositoryException;

	/**
	 * Total number of changes not currently indexed.
	 * 
	 * @return {@link long} Total number of changes.
	 */
	public abstract long getBacklogCount();

	/**
	 * Subdirectory of {@link #getIndexRootDirectory} for storing indexes for resources handled
	 * by given consumer.
	 * 
	 * @return {@link String} The index root for given consumer.
	 */
	public abstract String getConsumerIndexRoot(String consumerId);

	/**
	 * Subdirectory of indexes root directory for storing indexes for resources handled
	 * by given consumer.
	 * 
	 * @return {@link File[]} Lists of File paths of defined consumers.
	 */
	public abstract File[] getConsumerIndexRoots();

	/**
	 * Get a diagnostic state of indexing service.
	 * 
	 * @param {@link DiagnosticResult} indexingDiagnostic
	 * 				  The current diagnostic state of indexing service.
	 */
	public abstract void diagnose(DiagnosticResult indexingDiagnostic) throws TeamRepositoryException;

	/**
	 * Returns the context that indexing code shares. Other parts of the service take their XML
	 * reader pool and their log from this context.
	 */
	public abstract IndexingContext getIndexingContext();

	/**
	 * Time indexing has remaining for processing resource change events.
	 * 
	 * @return	{@link long} Returns remaining time for a indexing window. Return value should be
	 * 				  non-negative but may be 0 for zero length windows. If no indexing window currently
	 * 				  applies, method returns {@link java.lang.Long#MAX_VALUE}.
	 */
	public abstract long getIndexingRemainingTime();

	/**
	 * Absolute path of root directory in which per-consumer subdirectories are created for storing indexes
	 * for resources handled by each consumer..
	 * 
	 * @return {@link String} The index root directory.
	 */
	public abstract String getIndexRootDirectory();

	/**
	 * Answer an 'active' live index agent for live index agent.
	 * 
	 * @param indexGroup
	 * 				  A {@link int} containing the search base.
	 * @param consumerId
	 * 				  A {@link String} containing the consumerId.
	 * 
	 * @return {@link LiveIndexAgent} An 'active' live index agent.
	 */
	public abstract LiveIndexAgent getLiveIndexAgent(int indexGroup, String consumerId);

	/**
	 * Obtain the local node ID for the indexing service.
	 * 
	 * @param validate
	 * 				  A {@link boolean} containing true if node id should be validated by contacting the repository, false otherwise.
	 * @return {@link String} A local node ID for the indexing service; <code>null</code> if not set.
	 */
	public String getLocalNodeId(boolean validate);

	/**
	 * Determine whether all change events up until the given timestamp have been processed.
	 * 
	 * @param indexGroup
	 * 				  A {@link int} containing the index group to check.
	 * @param timestamp
	 * 				  A {@link long} containing the timestamp when index agent is assumed to be up to date.
	 * @param swift
	 * 				  A {@link boolean} containing true to expedite the check, false otherwise.
	 * 
	 * @return {@link boolean} true if private index exists and is keeping up with responsible fragment agents,
	 * 				  false otherwise.
	 */
	public abstract boolean hasProcessedAllChangeEventsUpUntil(int indexGroup, long timestamp, boolean swift);

	/**
	 * Determine whether the indices are being rebuilt.
	 * 
	 * @return {@link boolean} Returns whether indexing service is being re-indexed or not.
	 */
	public abstract boolean isRecovering(int indexGroup, String consumer);

	/**
	 * Answer whether this index service is suspended on some criteria.
	 * 
	 * @return {@link boolean} Returns true if service is suspended.
	 */
	public abstract boolean isSuspended();

	/**
	 * Call back from resource service when changes occur in a repository that may require
	 * an indexer to re-index some number of changes. The change event may include subsets
	 * that do not apply to this indexing service (eg when multiple REST services running on
	 * the same repository).
	 * 
	 * @param change
	 * 				A {@link ResourceChangeEvent change event}
	 */
	public abstract void notify(ResourceChangeEvent change);

	/**
	 * Call back from history manager when creation or deletion of new baseline occur in a repository.
	 * 
	 * @param indexGroup
	 * 				  A {@link int} to handle baselines for.
	 * @param baselineURI
	 * 				  A {@link String} containing resource uri of baseline occurring new creation or deletion.
	 * @param timestamp
	 * 				  A {@link long} containing current timestamp of baseline.
	 */
	public abstract void notifyBaseline(int indexGroup, String baselineURI, long timestamp);

	/**
	 * Callback for resuming indexing service once it's suspended. Will unsuspend it
	 * regardless of what criteria we use for suspension.
	 * 
	 * @throws JfsHttpException 
	 * 				  A {@link JfsHttpException} object thrown
	 */
	public abstract void resume() throws JfsHttpException;

	/**
	 * Rebuild the indexes for consumers receiving update from those fragments. Note that a rebuild is not possible if no resource provider has been found.
	 * 
	 * @param indexGroup
	 * 				  A {@link int} to reindex. Either indexing group {@link #INDEX_PRIVATE} or {@link #INDEX_PUBLIC} is current supported.
	 * @param waitForCompletion
	 * 				  A {@link boolean} containing true if re-indexing should wait for completion before continuing, false otherwise.
	 * @param consumers
	 * 				  A {@link String[]} containing the consumers to reindex.
	 * 
	 * @return {@link long} A timestamp of a specific point in time that will be used to reindex precisely up to that point in the history, -1 if rebuild was not successfully triggered
	 * @throws TeamRepositoryException 
	 * 				  A {@link TeamRepositoryException} object thrown
	 * @throws IOException 
	 * 				  A {@link IOException} object thrown
	 */
	public abstract long reindex(int indexGroup, boolean waitForCompletion, String[] consumers) throws TeamRepositoryException, IOException;

	/**
	 * Rebuild the indexes for consumers receiving update from those fragments. Note that a rebuild is not possible if no resource provider has been found.
	 * 
	 * @param indexGroup
	 * 				  A {@link int} to reindex. Either indexing group {@link #INDEX_PRIVATE} or {@link #INDEX_PUBLIC} is current supported. 
	 * @param waitForCompletion
	 * 				  A {@link boolean} containing true if re-indexing should wait for completion before continuing, false otherwise.
	 * @return {@link long} A timestamp of a specific point in time that will be used to reindex precisely up to that point in the history, -1 if rebuild was not successfully triggered
	 * @throws TeamRepositoryException 
	 * 				  A {@link TeamRepositoryException} object thrown
	 * @throws IOException 
	 * 				  A {@link IOException} object thrown
	 */
	public abstract long reindexComplete(int indexGroup, boolean waitForCompletion) throws TeamRepositoryException, IOException;

	/**
	 * Rebuild the history of indexes for given baselines.
	 * 
	 * @param indexGroup
	 * 				  A {@link int} to reindex. Either indexing group {@link #INDEX_PRIVATE} or {@link #INDEX_PUBLIC} is current supported.
	 * @param waitForCompletion
	 * 				  A {@link boolean} containing true if re-indexing should wait for completion before continuing, false otherwise.
	 * @param baselines
	 * 				  A {@link String[]} containing the baselines to reindex.
	 * 
	 * @return {@link long} A timestamp of a specific point in time that will be used to reindex precisely up to that point in the history, -1 if rebuild was not successfully triggered
	 * @throws TeamRepositoryException 
	 * 				  A {@link TeamRepositoryException} object thrown
	 * @throws IOException 
	 * 				  A {@link IOException} object thrown
	 */
	public abstract long reindexBaselines(int indexGroup, boolean waitForCompletion, String[] baselines) throws TeamRepositoryException, IOException;

	/**
	 * Print out an representation of currently pending baseline tasks.
	 * 
	 * @param printStream 
	 * 				  A {@link PrintStream} object containing the PrintStream on which the representation of currently pending baseline tasks should be displayed.
	 * @throws HttpBadRequestException 
	 * 				  A {@link HttpBadRequestException} object thrown
	 */
	public abstract void renderBaselineProgress(PrintStream printStream) throws HttpBadRequestException;

	/**
	 * Sends the overall progress into the grid.
	 * 
	 * @param swift
	 * 				  A {@link boolean} containing true to expedite the progress (e.g useful for test cases), false otherwise.
	 * @return {@link boolean} true if sent successfully, false otherwise.
	 */
	public abstract boolean sendProgressIntoTheGrid(boolean swift);

	/**
	 * Sets the overall system wide in progress status.
	 * 
	 * @param id
	 * 				  A {@link String} containing the id of the corresponding migration.
	 * @param state
	 * 				  A {@link MigrationState} containing the corresponding state of migration.
	 */
	public abstract void setMigrationInProgress(String id, MigrationState state);

	/**
	 * Callback for suspending indexing service. The criteria used for suspension is
	 * based on the structure of the service.
	 * 
	 * @throws JfsHttpException 
	 * 				  A {@link JfsHttpException} object thrown
	 */
	public abstract void suspend() throws JfsHttpException;

	/**
	 * Callback for restarting indexing service.
	 */
	public abstract void restartService();

	/**
	 * Structure holding infomation about a change to a resource managed by a resource service. Note that
	 * it does not contain information about the actual resource changed, just the URI.
	 */
	public static class ResourceChange implements Timeable {
		/**
		 * A {@link int} constant for identifying a newly added resource.
		 */
		public static final int ADDED = 0x01;

		/**
		 * A {@link int} constant for identifying a resource change.
		 */
		public static final int CHANGED = 0x02;
		
		/**
		 * A {@link int} constant for indicating the deletion of a resource.
		 */
		public static final int DELETED = 0x04;

		/**
		 * URI of the changed resource. It is printed as-is by toString, so a null URI prints as
		 * "null".
		 */
		String resourceURI;

		/**
		 * Expected to hold one of ADDED, CHANGED or DELETED. The values are bit flags, but
		 * toString only recognises a single flag.
		 */
		int changeType;

		/**
		 * Modification time, returned by getTimestamp. It can be replaced later through
		 * setTimestamp.
		 */
		long modified;

		/**
		 * Optional representation of the changed resource. It stays null unless setResource is
		 * called.
		 */
		IResource resource;

		/**
		 * Optional consumer key. It stays null unless setConsumerKey is called. These fields are
		 * package-private, so code in the same package can also write them directly.
		 */
		String consumerKey;

		/**
		 * Constructor
		 * 
		 * @param resourceURI
		 * 				  A {@link String} containing the URI identifying this resource.
		 * @param changeType
		 * 				  A {@link int} containing the {@link #CHANGED} or one of the identifying type eg {@link #ADDED}
		 * @param time
		 * 				  A {@link long} containing the timestamp when resource was last modified.
		 */
		public ResourceChange(String resourceURI, int changeType, long time) {
			// Only the URI, type and time are set here. The resource and the consumer key start as
			// null and must be supplied afterwards when they are known.
			this.resourceURI = resourceURI;
			this.changeType = changeType;
			this.modified = time;
		}

		/**
		 * Get the value identifying the category of change.
		 * 
		 * @return {@link int}
		 */
		public int getChangeType() {
			return changeType;
		}

		/**
		 * Get the key identifying the consumer of this resource.
		 * 
		 * @return {@link String}
		 */
		public String getConsumerKey() {
			// May be null if no consumer key has been assigned yet.
			return consumerKey;
		}

		/**
		 * Return a representation of this change, if available.
		 * 
		 * @return {@link IResource}
		 */
		public IResource getResource() {
			// May be null. The change carries only the URI unless a representation was attached.
			return resource;
		}

		/**
		 * Get the URI for the resource that was changed.
		 * 
		 * @return {@link String}
		 */
		public String getResourceURI() {
			return resourceURI;
		}

		/**
		 * Get the time of change.
		 * 
		 * @return {@link long}
		 */
		public long getTimestamp() {
			return modified;
		}

		/**
		 * Set the key identifying the consumer of this resource.
		 * 
		 * @param consumerKey
		 * 				  A {@link String} containing the consumerKey which are used for identifying the consumer for which this resource under resource change.
		 */
		public void setConsumerKey(String consumerKey) {
			this.consumerKey = consumerKey;
		}

		/**
		 * Set a representation of this change, if available.
		 * 
		 * @param resource
		 * 
		 * 				  A {@link IResource} refers to a resource object.
		 */
		public void setResource(IResource resource) {
			this.resource = resource;
		}

		/**
		 * Set the time when this change was modified.
		 * 
		 * @param time
		 * 				  A {@link long} containing the timestamp when this change was last modified.
		 */
		public void setTimestamp(long time) {
			// Overwrites the time given to the constructor. Later calls to getTimestamp and
			// toString report the new value.
			this.modified = time;
		}

		/**
		 * Print out this object including it's information.
		 */
		@Override
		public String toString() {
			// 15 is only the starting capacity. The builder grows for longer URIs.
			StringBuilder buffer = new StringBuilder(15);
			// The switch matches exact values only. A combined value such as ADDED|CHANGED (3), or
			// any other value, prints no tag, and the text then starts with " @time:".
			switch (changeType) {
				case ADDED:
					buffer.append("[ADDED]"); //$NON-NLS-1$
					break;
				case CHANGED:
					buffer.append("[CHANGED]"); //$NON-NLS-1$
					break;
				case DELETED:
					buffer.append("[DELETED]"); //$NON-NLS-1$
					break;
			}
			// Example: an ADDED change at time 1000 for "/r/1" prints "[ADDED] @time: 1000, /r/1".
			buffer.append(" @time: ").append(modified).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
			buffer.append(resourceURI);
			return buffer.toString();
		}
	}

	/**
	 * A ResourceChangeEvent is what indexer will generally react to. It consists of
	 * a range of ResourceChange's but also information about when these changes where
	 * made plus a bit of information about previous changes. Note that a null ChangeEvent,
	 * one with no ResourceChanges, ie a change set with nothing in it, is still a
	 * valid ChangeEvent, provided it has separate information about the before time.
	 */
	public static class ResourceChangeEvent {
		/**
		 * Reference time for the event. An event with no changes still conveys information through
		 * this value.
		 */
		private long sinceTime;

		/**
		 * Stored as given, without copying. It may be null or empty, and an empty event is still
		 * valid.
		 */
		private Iterable<? extends ResourceChange> changes;

		/**
		 * Constructor
		 * 
		 * @param changes
		 * 				  A {@link Iterable<ResourceChange>} containing a set of ResourceChanges.
		 * @param sinceTime
		 * 				  A {@link long} containing the reference time that has separate information about the range of changes.
		 */
		public ResourceChangeEvent(Iterable<? extends ResourceChange> changes, long sinceTime) {
			// The caller's iterable is kept by reference. Changes the caller makes to it later are
			// visible through getChanges and toString.
			this.changes = changes;
			this.sinceTime = sinceTime;
		}

		/**
		 * Return the set of changes.
		 * 
		 * @return {@link Iterable<? extends ResourceChange>}
		 */
		public Iterable<? extends ResourceChange> getChanges() {
			// Returns the same iterable passed to the constructor. It can be null, so callers
			// iterating it need the same null check toString uses.
			return changes;
		}

		/**
		 * Return the reference time.
		 * 
		 * @return {@link long}
		 */
		public long getSinceTime() {
			return sinceTime;
		}

		/**
		 * Print out this object including it's information as a String.
		 */
		@Override
		public String toString() {
			// Example: sinceTime 500 with two changes prints "ChangeEvent: @since: 500" followed
			// by one tab-indented line per change.
			StringBuilder buffer = new StringBuilder("ChangeEvent: @since: ").append(sinceTime); //$NON-NLS-1$
			// A null change set prints only the header line instead of failing.
			if (changes != null) {
				for (ResourceChange change : changes) {
					buffer.append("\n\t").append(change); //$NON-NLS-1$
				}
			}
			return buffer.toString();
		}
	}
}
