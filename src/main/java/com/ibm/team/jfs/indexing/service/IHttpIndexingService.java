/*
 * Declares the indexing service contract: index store lifecycle (creating agents, clearing,
 * suspending, stopping), per-consumer index roots and live agents, reindexing, maintenance such as
 * optimize and compaction, and diagnostics. The nested ResourceChange carries a notification id,
 * timestamp, resource and consumer key, and ChangeNotifier hands such changes out and takes them
 * back.
 */
package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.common.internal.concurrent.Timeable;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.ReindexRequest;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public interface IHttpIndexingService extends IClusterEnabledService
{
	
	/**
	 * Index scope codes; SynchronizeIndexWithDBCommand asks for the S_SEARCH agent for text stores
	 * and the S_QUERY agent for RDF stores.
	 */
	public static final int S_SEARCH = 1;
    public static final int S_QUERY = 2;
	/**
	 * Visibility codes share the values 1 and 2 with the scope codes, so an int alone cannot tell
	 * which kind it is.
	 */
	public static final int INDEX_PRIVATE = 1;
	public static final int INDEX_PUBLIC = 2;

	void clearIndexStore() throws TeamRepositoryException;

	void createAllIndexAgents() throws TeamRepositoryException;

	long getBacklogCount();

	String getConsumerIndexRoot(String appId);

	/*
	 * Return an array of public index roots.
	 */
	File[] getConsumerIndexRoots();

	void diagnose(DiagnosticResult diagnostics) throws TeamRepositoryException;

	LiveIndexAgent[] getIndexAgents();

	IndexingContext getIndexingContext();

	long getIndexingRemainingTime();

	String getIndexRootDirectory();

	String getIndexRootDirectoryNoLogging();

	long getMaxRdfBulkTripleSize();

	long getMaxRdfBulkReindexTripleSize();

	/**
	 * SynchronizeIndexWithDBCommand passes a consumer key here as appId, or null for the internal
	 * index.
	 */
	LiveIndexAgent getLiveIndexAgent(int indexScope, String appId);
		

	boolean hasProcessedAllChangeEventsUpUntil(int indexScope,
			long timestamp, boolean checkHistory);

	boolean isSuspended();

	void initialize();

	void mergeIfNeeded() throws TeamRepositoryException;

	long reindex(int indexScope, boolean online, String[] storageAreas) throws TeamRepositoryException, IOException;

	/*
	 *  for internal use
	 */ 
	long internalReindex(ReindexRequest reindexRequest, boolean offline) throws TeamRepositoryException, IOException;

	long reindexAll(int indexScope, boolean online) throws TeamRepositoryException, IOException;

	long reindexBaselines(int indexScope, boolean online, String[] baselines) throws TeamRepositoryException, IOException;

	void renderBaselineProgress(PrintStream out, String consumer) throws HttpBadRequestException;

	void resume() throws JfsHttpException;

	void setMigrationInProgress(String appId, MigrationState migrationState);
	
	void suspend() throws JfsHttpException;

	void stopAgent(String appId);
	
	void stopService();
	
	void startService();

	ChangeNotifier changeNotifier(String appId);

	void optimize(int indexScope, String optimizationType) throws TeamRepositoryException;
	
	void cleanUpUnusedVersions(int indexScope) throws TeamRepositoryException;

	void compactIndexes() throws TeamRepositoryException;

	void diagnoseUnusedVersionsCleanUp(DiagnosticResult diagnostics) throws TeamRepositoryException;

	void diagnoseCompaction(DiagnosticResult diagnostics) throws TeamRepositoryException;

	/**
	 * Suspend JFS Indexing periodical tasks till the migration tool call to enableIndexesMigration 
	 */
	void disableIndexesMigration();

	void enableIndexesMigration();

	boolean isFrontingApp();
	
	void setFrontingApp(boolean isFrontingApp);

	StringBuilder getRepositoryQualificationBuilder();

	/**
	 * A record of a change to a resource, carrying its event timestamp.
	 */
	public class ResourceChange implements Timeable 
	{
		/**
		 * Id assigned to each resource change.
		 */
		String notificationId;

		long modified;

		IResource resource;
		
		String consumerKey;
		
		/**
		 * Starts true, so a change counts as failed until some code sets it to false.
		 */
		public boolean failed = true;

		/**
		 * Resource and consumer key start null; setResource fills the resource, while consumerKey
		 * has no setter and is reachable only within this package.
		 */
		public ResourceChange(String notificationId, long modified) 
		{
			this.notificationId = notificationId;
			this.modified = modified;
		}

		public IResource getResource() 
		{
			return resource;
		}

		/**
		 * Exposes the modification time through Timeable; setTimestamp overwrites the same field.
		 */
		@Override
		public long getTimestamp()
		{
			return modified;
		}

		public void setResource(IResource resource) 
		{
			this.resource = resource;
		}

		public void setTimestamp(long timestamp) 
		{
			this.modified = timestamp;
		}
		
		public String toString() 
		{
			StringBuilder buffer = new StringBuilder(15);
			buffer.append("@time: ").append(modified).append(", "); //$NON-NLS-1$
			buffer.append(notificationId);
			return buffer.toString();
		}

	}
	
}
