/*
 * Runs the indexing service behind an HTTP endpoint: it owns the live index agents, serves status
 * and backup-progress reads, and accepts admin actions and reindex requests. Agents live in
 * indexAgents, where slot 0 holds the private triple agent and slot 1 the private text agent; with
 * multi-indexing on, getLiveIndexAgent appends one agent per non-private consumer and caches it in
 * the two consumer maps. Most entry points call initialize first, which builds the indexing
 * context and the private agents once under initLock and indexingLock, and deactivate resets
 * everything so the next initialize starts over. Reindex calls from HTTP and from Java all end in
 * the private reindex method, which either saves the request for another cluster node or hands it
 * to the collected agents. Backups run on a background thread and publish progress through two
 * concurrent maps that GET requests poll by backup id.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpConflictException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.common.internal.concurrent.ChronologicalPublisher;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;
import com.ibm.team.jfs.indexing.common.IDiagnosticResult;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.ClusterEnabledService;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexingProgressService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.IMergeIndexService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.HistoryAgent;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TextIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TripleIndexAgent;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.read.internal.ResourceAuthorizationVerifier;
import com.ibm.team.jfs.resource.service.IHttpResourceService;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.DeferredDeletionMarker;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Atom;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.jfs.resource.service.internal.util.IndexUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IServerConfigurationService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.transport.client.InterruptableSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The scope constants S_SEARCH and S_QUERY and the field nodeId are not declared in this class, so
 * they come from ClusterEnabledService or IHttpIndexingService, as do getService, getLog, the
 * config property readers, isClusterRequest and the node id helpers.
 */
public class HttpIndexingService
extends ClusterEnabledService
implements IHttpIndexingService {
	
	/**
	 * Name of a system property read in activate: a value that parses as true turns multi-indexing
	 * off, any other value turns it on, and a missing property also leaves it on. A fronting
	 * application ignores it.
	 */
	public static final String SYSTEM_DISABLE_MULTI_INDEXING = "jfs.disable.multi.indexing"; //$NON-NLS-1$
	
	/**
	 * Per-consumer change collector wired to a ChronologicalPublisher: start registers a new
	 * change as preparing, end stamps it with its resource's modified time and reports it
	 * completed, and the publisher hands finished changes to accept in batches. Only the last
	 * change of each batch, and each pending change, is recorded with the polling service under
	 * this notifier's consumer key.
	 */
	class InternalChangeNotifier implements ChronologicalPublisher.Collector<ResourceChange>, ChangeNotifier {

		/**
		 * Created in the constructor with this notifier as its collector and the time service as
		 * clock; each notifier owns its own publisher.
		 */
		ChronologicalPublisher<ResourceChange> publisher;

		/**
		 * Timestamp of the last change passed to the polling service; -1 until the first batch
		 * arrives.
		 */
		long lastNotifiedChangeEventTimestamp = -1;

    	String consumerKey;
		
		InternalChangeNotifier(String consumerKey) {
			publisher = new ChronologicalPublisher<ResourceChange>(this, getService(ITimeService.class));
			this.consumerKey = consumerKey;
		}
		
		/**
		 * Relies on the publisher never passing an empty list. Example: a batch with timestamps
		 * 100, 105 and 120 records only the resource of the 120 change and leaves
		 * lastNotifiedChangeEventTimestamp at 120.
		 */
		public void accept(List<? extends ResourceChange> changes) {
			// we are sure the list is not empty

			long sinceTime = lastNotifiedChangeEventTimestamp;
			if (sinceTime == -1) {
				sinceTime = changes.get(0).getTimestamp();
			}
			
			ResourceChange change = changes.get(changes.size() - 1);
						
			lastNotifiedChangeEventTimestamp = change.getTimestamp();

			// A polling-service failure is logged and swallowed, so accept returns normally with
			// the timestamp above already advanced.
			try {
				getService(IPollingService.class).recordChange(change.getResource(), consumerKey);
			} catch (TeamRepositoryException e) {
				getLog().error("", e);
			}
		}

		/**
		 * Records a change that has not completed yet as pending for this consumer; failures are
		 * only logged.
		 */
		@Override
		public void acceptPendingItem(ResourceChange change) {
			try {
				getService(IPollingService.class).recordPendingChange(change.getResource(), consumerKey);
			} catch (TeamRepositoryException e) {
				getLog().error("", e);
			}
		}

		/**
		 * The change keeps the 0L timestamp from start unless its resource has a modified time.
		 * The finally block reports completion to the publisher even if reading the resource
		 * throws, with success taken from the change's failed flag.
		 */
		@Override
		public void end(ResourceChange change) {
			try {
				if (change.getResource() != null) {
					Timestamp timestamp = change.getResource().getModified();
					if(timestamp != null) {
						change.setTimestamp(timestamp.getTime());
					}
				}
			} finally {
				publisher.completed(change, !change.failed);
			}
		}

		/**
		 * Callers must pair each start with an end on the returned change; its timestamp begins at
		 * 0L and is set in end.
		 */
		@Override
		public ResourceChange start(String notificationId) {
			ResourceChange change = new ResourceChange(notificationId, 0L);
			publisher.preparing(change);
			return change;
		}
		
	}
    /**
     * Scheduled by initialize and resume when multi-indexing is on, and stopped and cleared by
     * suspend, resume and deactivate.
     */
    private BackupServerAgentsWakeUpTask backupServerTask = null;

    public static boolean isReindexCommandRunning = false;
    
	// Enables the maintenance actions of perform_GET; off by default.
    private static final boolean ENABLED_PROPERTY = Boolean.parseBoolean(System.getProperty(
    		"com.ibm.team.jfs.vvc.service.internal.VVCConfigurationCacheService.enabled", "false"));
    
  /**
   * Signals that an agent's index could not be reached during backup; backupIndexes(agent, ...)
   * catches it, records the indexer name in agentsList and continues instead of failing the
   * backup.
   */
  public static class IndexConnectionException extends IOException {
  	private static final long serialVersionUID = 5558992867466692070L;
  }
 
	/**
	 * Names of indexers whose backup hit IndexConnectionException; the backup thread clears it
	 * before and after its run and logs its contents when non-empty. It is one list for the whole
	 * service, shared by any backups running at once.
	 */
	private ArrayList<String> agentsList = new ArrayList<String>();
	
    /**
     * Set in activate: false for a fronting application, otherwise true unless the
     * SYSTEM_DISABLE_MULTI_INDEXING property disables it. When false every consumer key resolves
     * to the two private agents.
     */
    public static boolean ENABLE_MULTI_INDEXING = false;
	/**
	 * Set in activate to true unless the system property jfs.allow.migration.queries is "true",
	 * case ignored.
	 */
	public static boolean RESTRICT_QUERIES_DURING_MIGRATION = false;
	
    /**
     * 10 minutes, 600000 ms: how long after a backup thread finishes a timer waits before clearing
     * that backup's progress entries, if no poll has cleared them yet.
     */
    private static final int DELAY = 1000 * 60 * 10; // 10 minutes
	/**
	 * 20000 ms: the longest requestIndexingStatus keeps waiting for cluster nodes to report their
	 * progress.
	 */
	private static final int PROGRESS_EXPIRATION = 1000 * 20;

	public static final boolean VERBOSE = false;
	public static final boolean STATS = false;

	/**
	 * Config key read by getPersistTimestampEvery; a missing value gives 60000.
	 */
	private static final String CONFIG_PROPERTY_PERSIST_TIMESTAMP_EVERY = "persist.timestamp.every"; //$NON-NLS-1$
	
	/**
	 * Config key for the percentage threshold of the disk-space diagnostics: usable space at or
	 * below this percentage of the index size triggers a warning.
	 */
	private static final String CONFIG_PROPERTY_DISK_SPACE_THRESHOLD = "disk.space.warning.threshold"; //$NON-NLS-1$
	
	/**
	 * Config key; when true, diagnoseFullTextIndexes reports full text indexes left by an unclean
	 * shutdown, and a backupJFSIndexes request is refused with 412 when such indexes exist or an
	 * agent's diagnosis is not OK.
	 */
	public static final String POSSIBLE_INDEXES_CORRUPTION_CHECK = "possible.indexes.corruption.check"; //$NON-NLS-1$
	
	public static boolean isPossibleCorruptionMessageEnabled = true;
	/**
	 * Opening of the RDF/XML status document; requestIndexingStatus writes it, then each agent's
	 * or cluster node's progress elements, then REPORT_FOOTER.
	 */
	public static final String REPORT_PREAMBLE = "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n" + //$NON-NLS-1$
			"<jazz:IndexingProgress \n" + //$NON-NLS-1$
			"    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" \n" + //$NON-NLS-1$
			"    xmlns:jazz=\"http://jazz.net/xmlns/foundation/1.0/\" \n" + //$NON-NLS-1$
			"    rdf:about=\"\"> \n";					//$NON-NLS-1$
	public static final String REPORT_FOOTER = "</jazz:IndexingProgress> \n"; //$NON-NLS-1$
	
	/**
	 * Cleared by disableIndexesMigration just before a POST reindex initializes, and restored by
	 * enableIndexesMigration in perform_POST's finally block.
	 */
	private boolean enableIndexesMigration = true;
	
	/**
	 * Fixed slots of the two private agents in indexAgents; consumer agents are always appended
	 * after them.
	 */
	private static final int PRIVATE_TRIPLE_AGENT = 0;
	private static final int PRIVATE_TEXT_AGENT = 1;
	
	private static final String JSON_BACKUP_ID = "backupId"; //$NON-NLS-1$
	private HttpClient httpClient;

	private IndexerRegistry indexerRegistry = null;
    
	/**
	 * Slots 0 and 1 are filled by initialize. getLiveIndexAgent grows the array by one slot per
	 * new consumer agent, replacing the array rather than resizing it, and stopAgent sets slots to
	 * null, so every reader skips null entries.
	 */
	LiveIndexAgent indexAgents[] = new LiveIndexAgent[2];
	
	/**
	 * Consumer key to agent caches guarded by agentLock. A private consumer maps to the shared
	 * private agent, so one agent can appear under several keys, and loops over consumers
	 * deduplicate with contains.
	 */
	HashMap<String, LiveIndexAgent> consumerKeysToTripleAgents = new HashMap<String, LiveIndexAgent>();
	HashMap<String, LiveIndexAgent> consumerKeysToTextAgents = new HashMap<String, LiveIndexAgent>();

	private long lastReceivedChangeEventTime;
	
	/**
	 * Serializes initialize's agent setup, clearIndexStore, reindex, suspend and resume.
	 */
	private Object indexingLock = new Object();
	
	/**
	 * Outer lock of the double-checked initialize, so only one thread builds the agents.
	 */
	private Object initLock = new Object();
	
	/**
	 * Guards the consumer maps and the growth and clearing of indexAgents in getLiveIndexAgent and
	 * stopAgent.
	 */
	private Object agentLock = new Object();

	/**
	 * Read from the max.rdf.literal.size config property in activate.
	 */
	private int rdfLiteralMaxLength;

	private IInternalContentService internalContentService;
	
	private IOAuthProviderService oAuthProviderService;
	
	/**
	 * Built once by initialize and dropped by deactivate; getIndexingContext rebuilds it through
	 * initialize when it is null.
	 */
	private IndexingContext context;
	
	/**
	 * initialized is set last by initialize and cleared by deactivate. suspended survives
	 * re-initialization and is OR-ed with the scheduler's migration mode. changingStatus is true
	 * only while suspend or resume runs, which isSuspending and isResuming combine with suspended.
	 */
	private boolean initialized;
	private boolean suspended;
	private boolean changingStatus;
	/**
	 * Captured by initialize so getPublicRepositoryURL keeps returning the same URL until
	 * deactivate clears it.
	 */
	private String repositoryURL;
	private String indexRootDirectory;
	/**
	 * -1 means not yet read; the getters load the config value on first use.
	 */
	private long maxRdfBulkTripleSize = -1;
	private long maxRdfBulkReindexTripleSize = -1;
	/**
	 * Set in activate from the distributed operation service.
	 */
	public boolean inCluster;
	private IMergeIndexService mergeIndexService;	
	/**
	 * One notifier per consumer key, created by changeNotifier under the instance monitor.
	 */
	private HashMap<String, ChangeNotifier> changeNotifiers = new HashMap<String, ChangeNotifier>();

	/**
	 * Read in activate and again on every configuration change; defaults to 60000 when the config
	 * value is missing.
	 */
	public long persistTimestampEvery;
	
	/**
	 * Backup progress keyed by backup id: the id maps to bytes done and id + "_totalSize" to the
	 * expected total. The backup thread, the full text service it passes this map to, the GET poll
	 * and the clearing timer all touch it from different threads.
	 */
	public Map<String, Long> backupIndexProgressMap = new ConcurrentHashMap<String, Long>();
	/**
	 * Holds the exception of a failed backup thread by backup id; a GET poll that finds one
	 * answers 500.
	 */
	public Map<String, Exception> backupExceptionMap = new ConcurrentHashMap<String, Exception>();

	/**
	 * APPLICATION after setFrontingApp(true); null means isFrontingApp asks IServerModeService
	 * instead.
	 */
	private String serverMode;
	
	/**
	 * Order matters: the static mode flags are fixed before any agent can be created, the registry
	 * is started, the services used by getLiveIndexAgent are looked up, and the config-derived
	 * values are read last.
	 */
	@Override
	protected void activate() {
		super.activate();	

		getIndexingServiceLog().debug("Indexing: starting ..."); //$NON-NLS-1$

		// Example: property missing gives on, "true" gives off, and "yes" or "false" give on,
		// because Boolean.parseBoolean is true only for "true" in any case.
		if(isFrontingApp()) {
			ENABLE_MULTI_INDEXING = false;
		} else {
			final String disableMultiIndexingProperty = System.getProperty(SYSTEM_DISABLE_MULTI_INDEXING);
			if(disableMultiIndexingProperty != null) {
				ENABLE_MULTI_INDEXING = !Boolean.parseBoolean(disableMultiIndexingProperty);
			} else {
				ENABLE_MULTI_INDEXING = true;
			}
			if (!ENABLE_MULTI_INDEXING) {
				getLog().warn(Messages.getServerString("IndexingService.MultiIndexingDisabled"));//$NON-NLS-1$
			}
		}
		
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		RESTRICT_QUERIES_DURING_MIGRATION = !Boolean.getBoolean("jfs.allow.migration.queries");
		if(!RESTRICT_QUERIES_DURING_MIGRATION) {
			getLog().warn("Queries are allowed by default during migration");
		}
		
		// A fresh registry per activation; deactivate stops it and sets the field to null.
		indexerRegistry = new IndexerRegistry();
		indexerRegistry.start();
		
        // If either lookup throws IllegalArgumentException only an info message is logged and
        // activation continues; when the first one throws, oAuthProviderService is not assigned
        // either.
        try {
        	internalContentService = getService(IInternalContentService.class);
        	oAuthProviderService = getService(IOAuthProviderService.class);
        } catch (IllegalArgumentException e) {
        	getLog().info(Messages.getServerString("IndexingService.NoInternalContentService"), e); //$NON-NLS-1$
		}
        rdfLiteralMaxLength = getIntegerConfigProperty("max.rdf.literal.size"); //$NON-NLS-1$
        persistTimestampEvery =  getPersistTimestampEvery();
	    inCluster = getService(IDistributedOperationService.class).isInCluster();
	 }
	
	/**
	 * Returns false only for PermissionDeniedException; any other exception from the permission
	 * service propagates to the caller.
	 */
	private boolean adminPermissionGranted() {
		IPermissionService permissionService = getService(IPermissionService.class); 
      	try { 
      		permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
      		return true;
      	} catch (PermissionDeniedException e) { 
  			return false;
      	}
	}

	/**
	 * Deletes every consumer index root found by getConsumerIndexRoots while holding indexingLock.
	 * A missing root directory makes the listing null and the call a no-op; the first IOException
	 * stops the loop, leaving later roots in place, and is rethrown wrapped.
	 */
	public void clearIndexStore() throws TeamRepositoryException {
		synchronized (indexingLock) {
			Log indexingLog = getIndexingServiceLog();
			if (indexingLog.isDebugEnabled()) {
				indexingLog.debug("Clearing indexes\n"); //$NON-NLS-1$
			}

			File[] children = getConsumerIndexRoots();
			if (children != null) {
				for (File child : children) {
					try {
						IndexingContext.rmdir(child, null);
					} catch (IOException e) {
						throw new TeamRepositoryException(e);
					}
				}
			}
		}
	}
	
	/**
	 * Creates and registers both agents for each consumer key in the auth key table as a side
	 * effect of getLiveIndexAgent, skipping keys whose index awaits deferred deletion. The query
	 * result is closed in finally even if a lookup throws.
	 */
	public void createAllIndexAgents() throws TeamRepositoryException {
		IDataQuery query = Queries.getAllAuthKeysQuery();
		IDataQueryResult result = getService(IServerQueryService.class).queryData(query,
				IServerQueryService.EMPTY_PARAMETERS);

		try {
			while (result.hasNext()) {
				String consumerKey = result.nextDataRow().getString(0);
				if (!hasDeferredDeletionTask(consumerKey)) {
					getLiveIndexAgent(S_SEARCH, consumerKey);
					getLiveIndexAgent(S_QUERY, consumerKey);
				}
			}
		} finally {
			result.close();
		}
	}

	/**
	 * Re-reads persistTimestampEvery so a changed value applies without a restart.
	 */
	@Override
	protected void configurationChanged() {
		super.configurationChanged();
		persistTimestampEvery =  getPersistTimestampEvery();
	}

	/**
	 * The backup-server task, whose execute creates and starts agents, is unscheduled first. Each
	 * agent is then stopped with the current suspended state, and all agent state, URL, client and
	 * context are reset with initialized cleared, so the next initialize rebuilds everything.
	 */
	@Override
	protected void deactivate() {
		if(backupServerTask != null) {
			backupServerTask.stopAndUnschedule();
			backupServerTask = null;
		}
		
		long time = System.currentTimeMillis();
		// Start and end are logged only when a private agent exists, which is only the case after
		// initialize has run.
		boolean logShutdownProcess = (indexAgents[PRIVATE_TRIPLE_AGENT] != null || indexAgents[PRIVATE_TEXT_AGENT] != null);
		if(logShutdownProcess) {
		  getLog().info(Messages.getServerString("IndexingService.StoppingAgents")); //$NON-NLS-1$
		}
		
		if (indexerRegistry != null) {
			indexerRegistry.stop();
			indexerRegistry = null;
		}
		int length = indexAgents.length;
		for (int i = 0; i < length; i++) {
			LiveIndexAgent agent = indexAgents[i];
			if (agent != null) {
				agent.stop(isSuspended());
			}
		}

		indexAgents = new LiveIndexAgent[2];
		consumerKeysToTripleAgents = new HashMap<String, LiveIndexAgent>();
		consumerKeysToTextAgents = new HashMap<String, LiveIndexAgent>();
		nodeId = null;
		initialized = false;
		repositoryURL = null;
		httpClient = null;
		context = null;
		indexRootDirectory = null;
		if(logShutdownProcess) {
		  getLog().info(NLS.bind(Messages.getServerString("IndexingService.StoppedAgents"), System.currentTimeMillis() - time, new Object[] {})); //$NON-NLS-1$
		}
		super.deactivate();
	}
	
	/**
	 * Runs its checks in order: disk space of both index kinds, locale configuration, each agent
	 * and its history agent, then the full text indexes. Any exception stops the later checks.
	 */
	public void diagnose(DiagnosticResult result) throws TeamRepositoryException {
		diagnoseIndexesDiskSpace(result);
		ILocaleService localeService = getService(ILocaleService.class);
		if (localeService.isInvalidLocaleConfigured()) {
			result.warn(localeService.getInvalidLocaleWarningMessage());
		}
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				indexAgent.diagnose(result);
				HistoryAgent historyAgent = indexAgent.getHistoryAgent();
				if(historyAgent != null) {
					historyAgent.diagnose(result);
				}
			}
		}
		diagnoseFullTextIndexes(result);
	}

	/**
	 * The full text service is found by class name through the service registry; any failure of
	 * the lookup or of a reflective call is wrapped in TeamRepositoryException. The
	 * unclean-shutdown warning is added only when POSSIBLE_INDEXES_CORRUPTION_CHECK is true.
	 */
	public void diagnoseFullTextIndexes(DiagnosticResult result) throws TeamRepositoryException {
		// The full text services are looked up and invoked by reflection
		try {
			Object diagnosticService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.service.internal.IFullTextDiagnosticService"); //$NON-NLS-1$
			Method diagnose = diagnosticService.getClass().getDeclaredMethod("diagnose", IDiagnosticResult.class); //$NON-NLS-1$
			diagnose.invoke(diagnosticService, result);
			
			// check if the server has been shutdown gracefully
			if(!getBooleanConfigProperty(POSSIBLE_INDEXES_CORRUPTION_CHECK)) {
				return;
			}
			Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
			Method getIndexLocation = fullTextService.getClass().getDeclaredMethod("getIndexLocation"); //$NON-NLS-1$
			String indexLocation = (String)getIndexLocation.invoke(fullTextService);
			Method isCorruptedIndexes = fullTextService.getClass().getDeclaredMethod("corruptedIndexes"); //$NON-NLS-1$
			boolean corruptedIndexes = ((Boolean)isCorruptedIndexes.invoke(fullTextService)).booleanValue();
			if(corruptedIndexes) {
				result.warn(NLS.bind(Messages.getServerString("IndexingService.FullTextDiagnosticServerNotGracefullyShutdown"), indexLocation, new Object[]{}));
			}		
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Reads the threshold once and applies it to both index kinds.
	 */
	public void diagnoseIndexesDiskSpace(DiagnosticResult result) throws TeamRepositoryException {
		int threshold = getIntegerConfigProperty(CONFIG_PROPERTY_DISK_SPACE_THRESHOLD);
		diagnoseJFSIndexesDiskSpace(result, threshold);
		diagnoseFullTextIndexesDiskSpace(result, threshold);
	}
	
	/**
	 * Sums the internal index size and, with multi-indexing, each non-private consumer's index
	 * size, also counting a consumer whose privacy check throws IllegalArgumentException. Example:
	 * threshold 30, indexes 10240 MB, usable 2048 MB gives 2048*100/10240 = 20, at most 30, so it
	 * warns; missing space is 31*10240/100 - 2048, about 1126 MB, the amount needed to reach
	 * threshold + 1 percent.
	 */
	public void diagnoseJFSIndexesDiskSpace(DiagnosticResult result, int threshold) throws TeamRepositoryException {
		File indexRootDirectoryFile =  new File(getIndexRootDirectory());
		if (indexRootDirectoryFile.exists()) {
			long usableDiskSpace = indexRootDirectoryFile.getUsableSpace();
			long indexesDiskSpace = getIndexesDiskSpace("internal_consumer"); //$NON-NLS-1$
			// Returning here also keeps the division below from dividing by zero; only the
			// internal index size is tested, so consumer indexes alone never trigger the check.
			if(indexesDiskSpace == 0) {
				// there is no JFS index
				return;
			}
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = getService(IServerQueryService.class).queryData(query,
						IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						try {
							if (!IndexUtil.isPrivateApp(consumerKey, oAuthProviderService)) {
								indexesDiskSpace += getIndexesDiskSpace(consumerKey);
							}
						} catch (IllegalArgumentException e) {
							indexesDiskSpace += getIndexesDiskSpace(consumerKey);
						}
					}
					
				} finally {
					queryResult.close();
				}
			}
			if ((usableDiskSpace * 100) / indexesDiskSpace <= threshold) {
				long missingSpace = (((threshold + 1) * indexesDiskSpace) / 100) - usableDiskSpace;
				String path = indexRootDirectoryFile.getAbsolutePath();
				String useableSpace = getSpaceInMB(usableDiskSpace);
				String missingSpaceInMB = getSpaceInMB(missingSpace);
				String idxDiskSpace = getSpaceInMB(indexesDiskSpace);
				result.warn(NLS.bind(Messages.getServerString("HttpIndexingService.DiagnosticLowDiskSpaceForIndexes"), //$NON-NLS-1$
						path, new Object[] { useableSpace, missingSpaceInMB, threshold, idxDiskSpace }));
				// repeat the message of the diagnose in the server log
				getLog().warn(
						NLS.bind(Messages.getServerString("HttpIndexingService.LowDiskSpaceForIndexes"), //$NON-NLS-1$
								path, new Object[] { useableSpace, missingSpaceInMB, threshold, idxDiskSpace }));
			}
		}
	}
	
	/**
	 * Same test as diagnoseJFSIndexesDiskSpace, using the full text service's index location and
	 * size, both read by reflection. A missing location or a zero size returns without a warning,
	 * and any reflective failure is wrapped.
	 */
	public void diagnoseFullTextIndexesDiskSpace(DiagnosticResult result, int threshold) throws TeamRepositoryException {
		// If there are full text indexes, check the disk space
		// The full text service is looked up and invoked by reflection
		try {
			Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
			Method getIndexLocation = fullTextService.getClass().getDeclaredMethod("getIndexLocation"); //$NON-NLS-1$
			String indexLocation = (String)getIndexLocation.invoke(fullTextService);
			File indexRootDirectoryFile =  new File(indexLocation);
			if (!indexRootDirectoryFile.exists()) {
				return;
			}
			long usableDiskSpace = indexRootDirectoryFile.getUsableSpace();
			Method getIndexDiskSpace = fullTextService.getClass().getDeclaredMethod("getIndexDiskSpace"); //$NON-NLS-1$
			Long indexesDiskSpace = (Long)getIndexDiskSpace.invoke(fullTextService);
			if(indexesDiskSpace.longValue() == 0) {
				// there is no full text index
				return;
			}
			if ((usableDiskSpace * 100) / indexesDiskSpace.longValue() <= threshold) {
				long missingSpace = (((threshold + 1) * indexesDiskSpace.longValue()) / 100) - usableDiskSpace;
				String path = indexRootDirectoryFile.getAbsolutePath();
				String useableSpace = getSpaceInMB(usableDiskSpace);
				String missingSpaceInMB = getSpaceInMB(missingSpace);
				String idxDiskSpace = getSpaceInMB(indexesDiskSpace.longValue());
				result.warn(NLS.bind(Messages.getServerString("HttpIndexingService.DiagnosticLowDiskSpaceForFullTextIndexes"), //$NON-NLS-1$
						path, new Object[] { useableSpace, missingSpaceInMB, threshold, idxDiskSpace }));
				// repeat the message of the diagnose in the server log
				getLog().warn(
						NLS.bind(Messages.getServerString("HttpIndexingService.LowDiskSpaceForFullTextIndexes"), //$NON-NLS-1$
								path, new Object[] { useableSpace, missingSpaceInMB, threshold, idxDiskSpace }));
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void disableIndexesMigration() {
		enableIndexesMigration = false;
	}
	
	public void enableIndexesMigration() {
		enableIndexesMigration = true;
	}
	
	/**
	 * Sums the live and history backlogs of every non-null agent in an int before returning it as
	 * a long.
	 */
	public long getBacklogCount() {
		int result = 0;
		int length = indexAgents.length;
		for (int i = 0; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				result += indexAgent.getBacklogCount();
				result += indexAgent.getHistoryAgent().getBacklogCount();
			}
		}
		return result;
	}
	
	/**
	 * Example with root /idx: consumer key abc gives /idx/abc, while "internal" gives /idx/
	 * followed by the repository root item's UUID, or /idx/_error_index_ when that lookup fails.
	 */
	public String getConsumerIndexRoot(String consumerKey) {
    	if ("internal".equals(consumerKey)) { //$NON-NLS-1$
    		try {
      			return getIndexRootDirectory() + File.separator + getService(IRepositoryItemService.class)
						.getRepositoryRoot().getItemId().getUuidValue();
    		} catch (TeamRepositoryException e) {
    			return getIndexRootDirectory() + File.separator + "_error_index_"; //$NON-NLS-1$
    		}
    	}
    	return getIndexRootDirectory() + File.separator + consumerKey;
	}
	
	/**
	 * Returns null when the root directory does not exist or cannot be listed. A subdirectory
	 * counts when its name is internal or when the first entry its listing returns starts with
	 * jfs-; File defines no listing order, so only that one entry is checked.
	 */
	public File[] getConsumerIndexRoots() {
      return new File(getIndexRootDirectory()).listFiles(new FileFilter() {
          public boolean accept(File dir) {
			if("internal".equals(dir.getName())) { //$NON-NLS-1$
				return true;
			}
			File[] children = dir.listFiles();			
			if (children != null && children.length > 0 && children[0].getName().startsWith("jfs-")) { //$NON-NLS-1$
				return true;
			}
			return false;
		}
      });
	}

	public HttpClient getHttpClient() throws MalformedURLException {
		if (httpClient == null) {
			HttpClient client = new HttpClient();
			URL url = new URL(getPublicRepositoryURL());
			Protocol protocol = null;
			int defaultPort = url.getDefaultPort();
			if ("https".equals(url.getProtocol())) { //$NON-NLS-1$
				ProtocolSocketFactory socketFactory = new SSLProtocolSocketFactory();
				protocol = new Protocol("https", socketFactory, defaultPort); //$NON-NLS-1$
			} else {
				protocol = new Protocol("http", new InterruptableSocketFactory(), defaultPort); //$NON-NLS-1$
			}
			client.getHostConfiguration().setHost(url.getHost(), url.getPort() == -1 ? defaultPort : url.getPort(), protocol);
			httpClient = client;
		}
		return httpClient;
	}


	/**
	 * Returns the current array itself, not a copy; a later agent creation replaces the field with
	 * a larger array that this reference does not see.
	 */
	public LiveIndexAgent[] getIndexAgents() {
		return indexAgents;
	}

	public IndexerRegistry getIndexerRegistry() {
		return indexerRegistry;
	}

	/**
	 * Sums the lengths of the files directly inside each of the JFSConstants.INDEX_LOCATION_NAMES
	 * directories under the consumer root, without descending further. diagnoseJFSIndexesDiskSpace
	 * passes the internal_consumer literal, which maps to the internal root.
	 */
	private long getIndexesDiskSpace(String consumerKey) {
		long indexesDiskSpace = 0;
		File indexRootFile = new File(getConsumerIndexRoot(consumerKey == "internal_consumer" ? "internal" : consumerKey)); //$NON-NLS-1$ //$NON-NLS-2$
		if(indexRootFile.exists()) {
			for (int i = 0; i < JFSConstants.INDEX_LOCATION_NAMES.length; i++) {
				String locationName = JFSConstants.INDEX_LOCATION_NAMES[i];
				File indexDirectory = new File(indexRootFile, locationName);
				if(indexDirectory.exists()) {
					for (File file : indexDirectory.listFiles()) {
						indexesDiskSpace += file.length();
					}
				}
			}
		}
		return indexesDiskSpace;
	}
	
	public IndexingContext getIndexingContext() {
		if (context == null)
			initialize();
		return context;
	}

	public Log getIndexingServiceLog() {
		return LogFactory.getLog(getComponentId() + ".indexing"); //$NON-NLS-1$
	}

	/**
	 * Takes the maximum, not the sum, of the live and history agents' remaining times; for agents
	 * reporting 30 and 90 the result is 90.
	 */
	public long getIndexingRemainingTime() {
		long time = 0;
		int length = indexAgents.length;
		for (int i = 0; i < length; i++) {
			LiveIndexAgent agent = indexAgents[i];
			if (agent != null) {
				if (agent.getRemainingTime() > time) {
					time = agent.getRemainingTime();
				}
				HistoryAgent historyAgent = agent.getHistoryAgent();
				if (historyAgent.getRemainingTime() > time) {
					time = historyAgent.getRemainingTime();
				}
			}
		}
		return time;
	}
	
	public String getIndexRootDirectory() {
		return getIndexRootDirectoryInternal(true);
	}

	/**
	 * The directory is computed and cached on the first call only, so only that call can log it;
	 * if getIndexRootDirectoryNoLogging comes first, the path is not logged until deactivate
	 * clears the cache.
	 */
	private String getIndexRootDirectoryInternal(boolean logging) {
		if (indexRootDirectory == null) {
			String indexRoot = getStringConfigProperty("index.root.directory"); //$NON-NLS-1$
			indexRootDirectory = IndexLocationUtil.getIndexRootDirectory(getService(IProvisionService.class).getContextConfigurationUrl(), indexRoot, getLog());
			if (logging) {
				try {
					getLog().info(
							NLS.bind(Messages.getServerString("IndexingService.IndexRootDirectory"), //$NON-NLS-1$
							new File(indexRootDirectory).getCanonicalPath(), new Object[] {}));
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return indexRootDirectory;
	}

	public String getIndexRootDirectoryNoLogging() {
		return getIndexRootDirectoryInternal(false);
	}


	/**
	 * With -1 as the unread marker, a config value of -1 is read again on every call.
	 */
	public long getMaxRdfBulkTripleSize() {
		if (maxRdfBulkTripleSize == -1) {
			maxRdfBulkTripleSize = getLongConfigProperty("max.rdf.bulk.triple.size"); //$NON-NLS-1$
		}
		return maxRdfBulkTripleSize;
	}
	public long getMaxRdfBulkReindexTripleSize() {
		if (maxRdfBulkReindexTripleSize == -1) {
			maxRdfBulkReindexTripleSize = getLongConfigProperty("max.rdf.bulk.reindex.triple.size"); //$NON-NLS-1$
		}
		return maxRdfBulkReindexTripleSize;
	}

	/**
	 * Looked up on first use and reused afterwards.
	 */
	private IMergeIndexService getMergeIndexService() {
		if (mergeIndexService == null) {
			mergeIndexService = getService(IMergeIndexService.class);
		}
		return mergeIndexService;
	}

	public IInternalContentService getInternalContentService() {
		return internalContentService;
	}
	
	public long getLastReceivedChangeEventTime() {
		return lastReceivedChangeEventTime;
	}

	/**
	 * Calls initialize first so the private slots exist, then resolves the agent under agentLock.
	 * Single-index mode returns a private agent for any key. Otherwise null and internal_consumer
	 * return a private agent without caching, a private consumer is cached onto the private agent,
	 * and any other consumer gets a new agent with its own index root, cached and appended to
	 * indexAgents. An unknown scope or a lookup failure returns null, so callers must check.
	 */
	public LiveIndexAgent getLiveIndexAgent(int indexScope, String consumerKey) {
		initialize();
		synchronized (agentLock) {
			LiveIndexAgent indexAgent;
			// index scope 1: text index, 2: triple index
			switch (indexScope) {
			case S_SEARCH: {
				if (!ENABLE_MULTI_INDEXING) {
					return indexAgents[PRIVATE_TEXT_AGENT];
				}
				indexAgent = consumerKeysToTextAgents.get(consumerKey);
				if (indexAgent == null) {
					try {
						if (consumerKey == null || "internal_consumer".equals(consumerKey)) { //$NON-NLS-1$
							return indexAgents[PRIVATE_TEXT_AGENT];
						}
						// check whether consumer is private
						if (oAuthProviderService.isConsumerPrivate(consumerKey)) {
							indexAgent = indexAgents[PRIVATE_TEXT_AGENT];
						} else {
							String indexerName = oAuthProviderService.getConsumerName(consumerKey);
							String indexRoot = getConsumerIndexRoot(consumerKey);
							indexAgent = new TextIndexAgent(this, indexerName, indexRoot, isMigrationInProgress(consumerKey), consumerKey);
							int length = indexAgents.length;
							// Grows the array by one: with length 2, a first consumer agent lands
							// in slot 2 of a new array of length 3.
							System.arraycopy(indexAgents, 0, (indexAgents = new LiveIndexAgent[length + 1]), 0, length);
							indexAgents[length] = indexAgent;
						}
						consumerKeysToTextAgents.put(consumerKey, indexAgent);
					} catch (IllegalArgumentException e) {
						// Returned when the provider service rejects the key; nothing is cached,
						// so a later call tries again.
						return null;
					} catch (TeamRepositoryException t) {
						getLog().error("", t); //$NON-NLS-1$
						return null;
					}
				}
				return indexAgent;
			}
			// Mirrors the S_SEARCH case for triple agents and consumerKeysToTripleAgents.
			case S_QUERY: {
				if (!ENABLE_MULTI_INDEXING) {
					return indexAgents[PRIVATE_TRIPLE_AGENT];
				}
				indexAgent = consumerKeysToTripleAgents.get(consumerKey);
				if (indexAgent == null) {
					try {
						if (consumerKey == null || "internal_consumer".equals(consumerKey)) { //$NON-NLS-1$
							return indexAgents[PRIVATE_TRIPLE_AGENT];
						}
						// check whether consumer is private
						if (oAuthProviderService.isConsumerPrivate(consumerKey)) {
							indexAgent = indexAgents[PRIVATE_TRIPLE_AGENT];
						} else {
							String indexerName = oAuthProviderService.getConsumerName(consumerKey);
							String indexRoot = getConsumerIndexRoot(consumerKey);
							indexAgent = new TripleIndexAgent(this, indexerName, indexRoot, isMigrationInProgress(consumerKey), consumerKey);
							int length = indexAgents.length;
							System.arraycopy(indexAgents, 0, (indexAgents = new LiveIndexAgent[length + 1]), 0, length);
							indexAgents[length] = indexAgent;
						}
						consumerKeysToTripleAgents.put(consumerKey, indexAgent);
					} catch (IllegalArgumentException e) {
						return null;
					} catch (TeamRepositoryException t) {
						getLog().error("", t); //$NON-NLS-1$
						return null;
					}
				}
				return indexAgent;
			}
			}
		}
		return null;
	}
	
	/**
	 * Falls back to 60000 when the property is missing.
	 */
	private long getPersistTimestampEvery() {
		Long persistTimestampEveryLong = getLongConfigProperty(CONFIG_PROPERTY_PERSIST_TIMESTAMP_EVERY);
		return persistTimestampEveryLong == null ? 60000 : persistTimestampEveryLong.longValue();
	}

	/**
	 * Example: context root /ccm/ gives qualification ccm, returned as "ccm."; resume and suspend
	 * prefix their thread names with it.
	 */
	public String getProcessQualification() {
		StringBuilder result = getRepositoryQualificationBuilder();
		result.append('.');
		return result.toString();
	}
	
	/**
	 * Until initialize captures repositoryURL, the superclass value is returned on each call.
	 */
	public String getPublicRepositoryURL() {
		if (repositoryURL == null)
			return super.getPublicRepositoryURL();
		return repositoryURL;
	}

	public int getRDFLiteralMaxLength() {
		return rdfLiteralMaxLength;
	}

	public String getRepositoryContextRoot() {
		try {
			return new URI(getPublicRepositoryURL()).getPath();
		} catch (URISyntaxException e) {
			getLog().warn(NLS.bind(Messages.getServerString("IndexingService.InvalidRepositoryURL"), //$NON-NLS-1$
					getPublicRepositoryURL(), new Object[] {}), e);
			return "/"; //$NON-NLS-1$
		}
	}

	/**
	 * Strips one leading and one trailing slash, but only when both are present: /jts/ gives jts,
	 * while /jts stays /jts. A path shorter than three characters, such as "/" or "", is replaced
	 * by the context configuration URL, and when that is null or empty the builder comes back
	 * empty.
	 */
	public StringBuilder getRepositoryQualificationBuilder() {
		String contextRoot = getRepositoryContextRoot();
		StringBuilder result = new StringBuilder();
		int length = contextRoot.length();
		if (length < 3) {
			String contextPath = getService(IProvisionService.class).getContextConfigurationUrl();
			if (contextPath != null) {
				length = contextPath.length();
				if (length <= 0) {
					return result;
				}
				contextRoot = contextPath;
			} else {
				return result;
			}
		}
		
		if (contextRoot.charAt(0)  != '/' || contextRoot.charAt(length - 1) != '/') {
			return result.append(contextRoot);
		}
		return result.append(contextRoot, 1, length - 1);
	}

	/**
	 * Returns whole megabytes when the value is at least 1 MB, dropping the remainder; below that
	 * it returns a fraction cut to three decimals. Example: 3670016 bytes gives "3", 524288 bytes
	 * gives "0.5".
	 */
	private static String getSpaceInMB(long spaceInByte) {
		long spaceInMB = spaceInByte /1048576;
		if(spaceInMB != 0) {
			return Long.toString(spaceInMB);
		}
		double tmp = spaceInByte / (double)1048576;
		long tmpi = (long)(tmp * 1000);
		return Double.toString (tmpi / (double)1000); 
	}

	/**
	 * Returns false as soon as one agent, or its history agent when checkHistory is set, has not
	 * processed all events up to timestamp. Agents whose consumer awaits deferred deletion are
	 * skipped, as are agents for which that deletion check throws. With no agents to check the
	 * answer is true.
	 */
	public boolean hasProcessedAllChangeEventsUpUntil(int indexScope, long timestamp, boolean checkHistory) {
		initialize();
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				try {
					if (hasDeferredDeletionTask(indexAgent.getConsumerKey())) {
						continue;
					}
				} catch (TeamRepositoryException e) {
					getLog().error("", e); //$NON-NLS-1$
					continue;
				}
				if ((checkHistory ? indexAgent.getHistoryAgent() : indexAgent).hasProcessedAllChangeEventsUpUntil(timestamp) == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Double-checked: the unlocked test keeps later calls cheap, and initialized is set only at
	 * the very end, so threads reaching initLock meanwhile wait and then see it true. An exception
	 * before that point leaves initialized false and the next call retries.
	 */
	public void initialize() {
		if (!initialized) {
			synchronized (initLock) {
				if (!initialized) {
					synchronized (indexingLock) {
						
						repositoryURL = getPublicRepositoryURL();

						if (context == null) {
							context = new IndexingContext(this);
						}

						// Both private agents share the internal index root and the
						// internal_consumer key; an agent that already exists instead has its
						// pending work deleted.
						String indexRoot = getConsumerIndexRoot("internal"); //$NON-NLS-1$
						if (indexAgents[PRIVATE_TRIPLE_AGENT] == null) {
							indexAgents[PRIVATE_TRIPLE_AGENT] = new TripleIndexAgent(this, "internal", indexRoot, isMigrationInProgress(), "internal_consumer"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							indexAgents[PRIVATE_TRIPLE_AGENT].deleteAllPending();
						}
						if (indexAgents[PRIVATE_TEXT_AGENT] == null) {
							indexAgents[PRIVATE_TEXT_AGENT] = new TextIndexAgent(this, "internal", indexRoot, isMigrationInProgress(), "internal_consumer"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							indexAgents[PRIVATE_TEXT_AGENT].deleteAllPending();
						}
						
						IInternalAsynchronousTaskSchedulerService asynchTaskService = getService(IInternalAsynchronousTaskSchedulerService.class);
						// OR-ing keeps an earlier suspend in force; the scheduler's migration mode
						// can only add a suspension here, never lift one.
						suspended |= asynchTaskService.schedulerMigrationModeEnabled();

						// Agents start resumed only when not suspended; otherwise a later resume()
						// starts them.
						if (!suspended) {
							int length = indexAgents.length;
							for (int i = 0; i < length; i++) {
								if(indexAgents[i] != null) {
									indexAgents[i].resume(true);
								}
							}
						}
					}
					
					// Node registration and scheduling run outside indexingLock but still under
					// initLock; a registration failure is only logged.
					String nodeString = getLocalNodeId();
					if(nodeString != null) {
						try {
							IIndexingProgressService progressService = getService(IIndexingProgressService.class);
							progressService.updateMemberNodeId(nodeString);
						} catch (Exception e) {
							getLog().error(Messages.getServerString("IndexingService.RegistrationError"), e); //$NON-NLS-1$
						}
					}
					if(HttpIndexingService.ENABLE_MULTI_INDEXING) {
						backupServerTask = new BackupServerAgentsWakeUpTask(getService(IPrimaryAndBackupServersManager.class));
						backupServerTask.schedule();
					}
					initialized = true;
				}
			}
		}
	}

	/**
	 * True if any live or history agent reports aborted; suspend and resume refuse to run then.
	 */
	private boolean isAborted() {
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			if (indexAgents[i] != null && (indexAgents[i].isAborted() || indexAgents[i].getHistoryAgent().isAborted())) {
				return true;
			}
		}
		return false;
	}

	public boolean isFrontingApp() {
		return serverMode != null ? "APPLICATION".equals(serverMode) : getService(IServerModeService.class).isThisApplication(); //$NON-NLS-1$
	}

	/**
	 * With multi-indexing on the answer is false without asking the service; a lookup failure is
	 * logged and also gives false.
	 */
	private boolean isMigrationInProgress() {
		try {
			return ENABLE_MULTI_INDEXING ? false : getService(IMigrationProgressService.class).isMigrationInProgress();
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * A null state and any value other than 1 or 2 give false.
	 */
	private boolean isMigrationInProgress(MigrationState migrationState) {
		if (migrationState != null) {
			// only the states 1 and 2 mean a migration in progress
			switch (migrationState.getValue()) {
			case 1:
			case 2: {
				return true;
			}
			case 3:
			case 4:
			case 6:
				return false;
			case 5:
				return false;
			}
		}
		return false;
	}

	/**
	 * Asks the migration service for this consumer's state name and maps it through
	 * MigrationState.getByName before testing it.
	 */
	private boolean isMigrationInProgress(String consumerKey) throws TeamRepositoryException {
		IMigrationProgressService migrationService = getService(IMigrationProgressService.class);
		String migrationState = migrationService.getMigrationStatus(consumerKey).getState();
		return isMigrationInProgress(MigrationState.getByName(migrationState));
	}
	
	/**
	 * True while resume runs, since resume keeps suspended true until its last step.
	 */
	public boolean isResuming() {
		if (changingStatus && suspended) {
			return true;
		}
		return false;
	}

	public boolean isSuspended() {
		initialize();
		return suspended;
	}
	
	/**
	 * True while suspend runs, since suspend sets suspended only after all agents have stopped.
	 */
	public boolean isSuspending() {
		if (changingStatus && !suspended) {
			return true;
		}
		return false;
	}

	/**
	 * On failure logs the canonical index root and qualification, then rethrows the original
	 * exception; an IOException from getCanonicalPath only drops the log line.
	 */
	public void mergeIfNeeded() throws TeamRepositoryException {
		try {
			getMergeIndexService().mergeIfNeeded(getIndexRootDirectory(),getRepositoryQualificationBuilder().toString());
		} catch (TeamRepositoryException e) {
			String contextRoot = getRepositoryQualificationBuilder().toString();
			try {
				getLog().error(NLS.bind(Messages.getServerString("HttpIndexingService.CannotMergeIndexes"), //$NON-NLS-1$
						new File(getIndexRootDirectory()).getCanonicalPath(), new Object[] {contextRoot}), e);
			} catch (IOException e1) {
				// ignore
			}
			throw e;
		}
	}
	
	/**
	 * Writes the JSON as UTF-8 and closes the stream in finally; an IOException, including one
	 * from close, is wrapped in TeamRepositoryException.
	 */
	private void writeJsonResponse(HttpServletResponse response, JSONObject output)  throws TeamRepositoryException{
		ServletOutputStream os = null;
		try {
			try {
				response.setContentType("application/json;charset=UTF-8");			 //$NON-NLS-1$
				os = response.getOutputStream();
				os.write(output.toString().getBytes("UTF-8"));
			} finally {
				if (os != null) {
					os.close();
				}
			}
		} catch (IOException exception) {
            throw new TeamRepositoryException(exception);
		}
	}

// HTTP methods
	
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Dispatches on the path below the service: "" renders indexing status, feeds and provider
		// both render the feed, checkBackupProgress reports a backup, and anything else is a 400.
		// The status and feed branches initialize first. JfsHttpException keeps its own status
		// code, and any other exception is logged and sent as 500.
		try {
			HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));

			// Taken only when an action parameter is present and ENABLED_PROPERTY is true;
			// otherwise an action parameter is ignored and the path decides. After vvcgc the
			// method ends without writing a body.
			if(request.getParameter("action") != null && ENABLED_PROPERTY) { //$NON-NLS-1$
				String action = request.getParameter("action");
				if (action != null) {
					if (action.equals("vvcgc")) { //$NON-NLS-1$
						cleanUpUnusedVersions(S_QUERY);
					}
					if (action.equals("compaction")) { //$NON-NLS-1$
						compactIndexes();
						return;
					}
				}
			} else if ("".equals(uri)) { //$NON-NLS-1$
				initialize();
				requestIndexingStatus(request, response);
			} else  if ("feeds".equals(uri)) { //$NON-NLS-1$
				initialize();
				requestIndexingFeeds(request, response);
			} else  if ("provider".equals(uri)) { //$NON-NLS-1$
				initialize();
				requestIndexingFeeds(request, response);
			} else  if ("checkBackupProgress".equals(uri)) { //$NON-NLS-1$
				
				// Example: 250 of 1000 bytes done gives 25.0 under the backup id. When done equals
				// total the entries are cleared before answering, so a later poll for the same id
				// gets 400. A recorded failure is cleared and sent as 500.
				String backupId = request.getParameter("backupId"); //$NON-NLS-1$
				
				if (backupId != null && !backupId.isEmpty()) {
					
					Exception e = backupExceptionMap.get(backupId);
					
					if ( e != null) {
						clearBackup(backupId);
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
					}
					else {
						JSONObject jsonObj = new JSONObject();
						Long backupSize = backupIndexProgressMap.get(backupId);
						Long totalSize = backupIndexProgressMap.get(backupId + "_totalSize"); //$NON-NLS-1$
						
						if (backupSize != null && totalSize != null) {
							
							Double progress = ((backupSize.longValue() * 100.0)/totalSize.longValue());
							
							if (backupSize.longValue() == totalSize.longValue()) {
								clearBackup(backupId);
							}
							
							jsonObj.put(backupId, progress );
							writeJsonResponse(response, jsonObj);
						}
						else {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.InvalidBackupId"), backupId, new Object[] {})); //$NON-NLS-1$
						}
					}
				}
				else {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.MissingParameter"), "backupId", new Object[] {})); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}  else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.InvalidRequestURL1"), uri, new Object[] {})); //$NON-NLS-1$
			}
		} catch (JfsHttpException e) {
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch (Exception e) {
			getLog().error("", e); //$NON-NLS-1$;
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Removes both progress entries, then asks the triple agents, the text agents and the full
	 * text service to clear their parts of the backup; the first failure is logged and skips the
	 * remaining steps.
	 */
	void clearBackup(String backupId) {
		if(backupIndexProgressMap.get(backupId) != null) {
			backupIndexProgressMap.remove(backupId);
		}
		if(backupIndexProgressMap.get(backupId + "_totalSize") != null) { //$NON-NLS-1$
			backupIndexProgressMap.remove(backupId + "_totalSize"); //$NON-NLS-1$
		}
		try {
			clearBackup(S_QUERY, backupId);
			clearBackup(S_SEARCH, backupId);
			Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
			Method clearBackupMethod = fullTextService.getClass().getDeclaredMethod("clearBackup", String.class); //$NON-NLS-1$
			clearBackupMethod.invoke(fullTextService, backupId);
		} catch(Exception e) {
			getLog().error(e.getMessage(), e);
		}
	} 
	
	/**
	 * Starts with the private agent, then with multi-indexing visits each consumer's agent once;
	 * the list check keeps a private consumer's shared agent from being cleared twice.
	 */
	private void clearBackup(int kind, String backupId) throws TeamRepositoryException {
		ArrayList<AbstractIndexAgent> clearedAgent = new ArrayList<AbstractIndexAgent>();
		LiveIndexAgent agent = getLiveIndexAgent(kind, null);
		clearBackup(agent, backupId);
		clearedAgent.add(agent);
		if (ENABLE_MULTI_INDEXING) {
			IDataQuery query = Queries.getAllAuthKeysQuery();
			IDataQueryResult result = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (result.hasNext()) {
					String consumerKey = result.nextDataRow().getString(0);
					agent = getLiveIndexAgent(kind, consumerKey);
					if (agent != null && !clearedAgent.contains(agent)) {
						clearBackup(agent, backupId);
						clearedAgent.add(agent);
					}
				}
			} finally {
				result.close();
			}
		}
	}
	
	/**
	 * Clears the live agent before its history agent; an IOException stops there and is wrapped.
	 */
	private void clearBackup(LiveIndexAgent agent, String backupId) throws TeamRepositoryException {
		try {
			agent.clearBackup(backupId);
			agent.getHistoryAgent().clearBackup(backupId);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Initializes the service and answers with Last-Modified set to the current time and an empty
	 * body.
	 */
	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
			initialize();
			Http.setLastModified(response, new Date(getService(ITimeService.class).getCurrentTimeMillis()));
			PrintStream printStream = new PrintStream(response.getOutputStream());
			printStream.flush();
			printStream.close();
		} catch (JfsHttpException e) {
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch (Exception e) {
			getLog().error("", e); //$NON-NLS-1$;
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

    /**
     * Remembers the current consumer for the whole request and forgets it in finally. Only admins
     * pass the permission check, and the write license is asserted next. A request with parameters
     * either names an action, handled and answered at once, or must carry all to reindex
     * everything; a request without parameters goes straight to a scoped reindex read from its
     * RDF/XML body.
     */
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		IResourceService resourceService = getService(IResourceService.class);
		resourceService.rememberCurrentConsumer();
		try {
			HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
			if (!adminPermissionGranted()) {
				response.setHeader("X-Extended-Error-Code", "10004");    //$NON-NLS-1$ //$NON-NLS-2$
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			((ILicenseService) getService(ILicenseService.class)).assertLicense("com.ibm.team.jfs.write"); //$NON-NLS-1$
			
			boolean reindexAll = false;
			if (!request.getParameterMap().isEmpty()) {
				String action = request.getParameter("action"); //$NON-NLS-1$
				if (action != null) {
					try {
						if (action.equals("suspend")) { //$NON-NLS-1$
							// A cluster-wide request URL is rejected with HttpNotFoundException
							// for suspend, resume, optimize and backup alike.
							if (isClusterRequest(request)) {
								throw new HttpNotFoundException(Messages.getClientString("IndexingService.CannotSuspendAnEntireCluster")); //$NON-NLS-1$	
							}
							suspend();
							Http.setLastModified(response, new Date());
							response.setStatus(HttpServletResponse.SC_OK);	
							return;
						}
	
						if (action.equals("resume")) { //$NON-NLS-1$
							if (isClusterRequest(request)) {
								throw new HttpNotFoundException(Messages.getClientString("IndexingService.CannotResumeAnEntireCluster")); //$NON-NLS-1$	
							}
							resume();
							Http.setLastModified(response, new Date());
							response.setStatus(HttpServletResponse.SC_OK);	
							return;
						}
						
						if (action.equals("optimize")) { //$NON-NLS-1$
							if (isClusterRequest(request)) {
								throw new HttpNotFoundException(Messages.getClientString("IndexingService.CannotResumeAnEntireCluster")); //$NON-NLS-1$	
							}
							// The type parameter may be absent; null is then passed on unchanged
							// to every agent.
							String type = request.getParameter("type"); //$NON-NLS-1$
							optimize(S_QUERY, type);
							optimize(S_SEARCH, type);						
							Http.setLastModified(response, new Date());
							response.setStatus(HttpServletResponse.SC_OK);	
							return;
						}
									
						if (action.equals("backupJFSIndexes")) { //$NON-NLS-1$
							if (isClusterRequest(request)) {
								throw new HttpNotFoundException(Messages.getClientString("IndexingService.CannotBackupUsingClusterURL")); //$NON-NLS-1$	
							}
							
							// With the corruption check on, unclean full text indexes or any agent
							// diagnosis that is not OK rejects the backup with 412 before a file
							// is written.
							if(getBooleanConfigProperty(POSSIBLE_INDEXES_CORRUPTION_CHECK)) {
								final Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
								Method isCorruptedIndexes = fullTextService.getClass().getDeclaredMethod("corruptedIndexes"); //$NON-NLS-1$
								final boolean corruptedIndexes = ((Boolean)isCorruptedIndexes.invoke(fullTextService)).booleanValue();
								if(corruptedIndexes) {
									throw new HttpPreconditionFailedException();
								} else {
									try {
										checkAgentBeforeBackup(S_QUERY);
										checkAgentBeforeBackup(S_SEARCH);
									} catch (HttpPreconditionFailedException c) {
										throw c;
									}
								}
							}
							// A missing file parameter makes URLDecoder.decode throw
							// NullPointerException, which the outer handler answers with 500.
							String location = request.getParameter("file"); //$NON-NLS-1$
							location = URLDecoder.decode(location, "UTF-8"); //$NON-NLS-1$
							String overwrite = request.getParameter("overwrite"); //$NON-NLS-1$
							// Reads as (overwrite is Y) or (nothing exists at location): an
							// existing file or directory without overwrite=Y gets 409.
							if (overwrite != null && overwrite.equals("Y") || backupExists(location) == false) { //$NON-NLS-1$
								// The total is measured before the thread starts; both map entries
								// are seeded, and for a freshly generated id the null checks
								// always pass.
								final String backupId = UUID.generate().getUuidValue();
								long indexTotalSize = getIndexTotalSize(backupId);
								final String finalLocation = location;
								if(backupIndexProgressMap.get(backupId) == null) {
									backupIndexProgressMap.put(backupId, 0L);
								}
								if(backupIndexProgressMap.get(backupId + "_totalSize") == null) { //$NON-NLS-1$
									backupIndexProgressMap.put(backupId + "_totalSize", indexTotalSize); //$NON-NLS-1$
								}
								// The backup runs on its own thread while the response returns the
								// id at once: it writes triple agents, then text agents, then the
								// full text indexes into one zip, logs any unreachable indexers,
								// and sets done to total so the next poll reports 100.
								Thread thread = new Thread(new Runnable() 
								{
				                	public void run() {
				                		ZipOutputStream zipOutput = null;
				                		File file = new File(finalLocation);
				                		try {
					                		if(file.getParentFile() != null) {
					                			file.getParentFile().mkdirs();
					                		}
				                			agentsList.clear();
				                			zipOutput = new ZipOutputStream(new FileOutputStream(file));
				                			backupIndexes(zipOutput, S_QUERY, backupId);
				                			backupIndexes(zipOutput, S_SEARCH, backupId);
											final Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
											Method backupMethod = fullTextService.getClass().getDeclaredMethod("backup", new Class[] {ZipOutputStream.class, String.class, Map.class}); //$NON-NLS-1$
											backupMethod.invoke(fullTextService, zipOutput, backupId, backupIndexProgressMap);
				                			if(!agentsList.isEmpty()) {
					                			final String message = NLS.bind(Messages.getClientString("IndexingService.BackupWarningIndexUnconnectable"), agentsList.toString(), new Object[] {}); //$NON-NLS-1$
				                				getLog().info(message);
				                			}
				                			backupIndexProgressMap.put(backupId, indexTotalSize);
				                			
				                		} catch(Exception e) {
				                			// Recording the exception makes the next poll for this
				                			// id answer 500.
				                			getLog().error(e.getMessage(), e);
				                			backupExceptionMap.put(backupId, e);
				                		} finally {
				                			// Whatever the outcome, a timer clears the backup's
				                			// entries after DELAY unless a poll already cleared
				                			// them; the zip is closed last, and close failures are
				                			// only logged.
				                			Timer timer = new Timer();
				                			timer.schedule(new TimerTask() {
				                				public void run() {
				                					if(backupIndexProgressMap.get(backupId) != null) {
				                						clearBackup(backupId);	
				                					}
				                				}
				                			}, DELAY);
				                			agentsList.clear();
				                			try {
												if(zipOutput != null) {
													zipOutput.close();
												}
											} catch (IOException e) {
												getLog().error(e);
											}
				                		}
				                	}
								});
								thread.start();
								
								JSONObject json = new JSONObject();
								json.put(JSON_BACKUP_ID, backupId);
								writeJsonResponse(response, json);
							} else {
								final String message = NLS.bind(Messages.getClientString("IndexingService.BackupLocationExits"), location, new Object[] {}); //$NON-NLS-1$	
				                throw new HttpConflictException(message);
							}

							Http.setLastModified(response, new Date());
							response.setStatus(HttpServletResponse.SC_OK);	
							return;
						}
								
					} catch (JfsHttpException e) {
						response.sendError(e.getStatusCode(), e.getMessage());
						return;
					}

				} else {  // no action in the input uri then all should be specified
					// No action: the all parameter must be present, though its value is not read.
					// Without it the answer is 400 and nothing is reindexed.
					String all = request.getParameter("all"); //$NON-NLS-1$
					if (all == null) {
			            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, null);
						return;
					}
					reindexAll = true;
				}
			}
			
			// Concatenating with "" turns a missing content type into the string "null" before
			// validation; a valid type other than RDF/XML gets 415.
			String contentType = request.getContentType();
			if (!ContentTypes.validateContentType(contentType + "")) { //$NON-NLS-1$
	            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.InvalidContentTypeForReindexRequest"), contentType, new Object[] {})); //$NON-NLS-1$
				return;
			}
			if (!ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_RDF_XML)) {
				// server will accept only rdf content type 
	            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, NLS.bind(Messages.getClientString("IndexingService.UnsupportedContentTypeForReindexRequest"), contentType, new Object[] {})); //$NON-NLS-1$
				return;
			}			
			// A request without a current OAuth consumer gets 403 before migration is disabled or
			// the agents are initialized.
			if (oAuthProviderService.getCurrentConsumer() == null) {
			    response.sendError(HttpServletResponse.SC_FORBIDDEN, null);
			    return;
			}
			// Index migration stays off until the finally block below turns it back on, even if
			// the reindex fails.
			disableIndexesMigration();
			
			initialize();
			
			ReindexRequest reindexRequest = new ReindexRequest(request.getInputStream(), 
					Http.getCharacterEncoding(request), context, getPublicRepositoryURL());
			
			Log indexingLog = getIndexingServiceLog();
			if (indexingLog.isDebugEnabled()) {
				indexingLog.debug("Invoking the reindex operation: " + reindexRequest); //$NON-NLS-1$
			}

			// Null scopes make collectReindexingAgents take its full-reindex branch, ignoring any
			// scope named in the body.
			if (reindexAll) {
				reindexRequest.setStorageAreaScope(null);
				reindexRequest.setBaselineScope(null);
			} else {
				String[] storageAreas = reindexRequest.getStorageAreaScope();
				String[] baselineScope = reindexRequest.getBaselineScope();
				// Storage areas and baselines cannot be combined; the IllegalArgumentException is
				// answered with 400 by the handler below.
				if (baselineScope != null && storageAreas != null) {
					throw new IllegalArgumentException(Messages.getClientString("IndexingService.CannotMixStorareAreasAndBaselines")); //$NON-NLS-1$	
				}

				// Example: a body naming only storage areas gets an empty baseline list and one
				// naming only baselines gets an empty storage list, so the scoped branch can walk
				// both. With neither named, storage stays null and the request becomes a full
				// reindex.
				if (baselineScope == null) {
					reindexRequest.setBaselineScope(JFSConstants.EMPTY_STRING_ARRAY);
				} else if (storageAreas == null) {
					reindexRequest.setStorageAreaScope(JFSConstants.EMPTY_STRING_ARRAY);
				}
				
				// authorization is checked before the reindex is requested
				try {
					// Checks the scopes as sent, before the empty-array defaults took effect; a
					// null scope passes.
					scopePermissionGranted(storageAreas);
					scopePermissionGranted(baselineScope);
				} catch (PermissionDeniedException e) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
					return;
				}
			}
			// Write access is allowed for this thread only during the reindex and restored in
			// finally.
			Boolean oldValue = ItemWriteAccessController.setCurrentThreadAllowedAccess();
			long timestamp;
			try {
				timestamp = reindex(reindexRequest, false);
			} finally {
				ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldValue);
			}
			// 202 Accepted, with Last-Modified carrying the saved request's modified time.
			response.setContentType(ContentTypes.CT_APP_XML);
			response.setStatus(HttpServletResponse.SC_ACCEPTED);
			Http.setLastModified(response, new Date(timestamp));
		} catch (LicenseNotGrantedException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch (JfsHttpException e) {
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch (IllegalArgumentException e) {
			// Logged at debug only, telling an empty body (content length 0) from an unreadable
			// one, then answered with 400.
			if (request.getContentLength() == 0) {
				getLog().debug(Messages.getServerString("IndexingService.EmptyReindexingRequest"), e); //$NON-NLS-1$
			} else {
				getLog().debug(Messages.getServerString("IndexingService.UnableTeReadReindexingRequest"), e); //$NON-NLS-1$
			}
            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, Integer.valueOf(HttpServletResponse.SC_BAD_REQUEST));
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);      
            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, Integer.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
		} finally {
			resourceService.forgetCurrentConsumer();
			enableIndexesMigration();
		}
    }

    /**
     * Sum of the triple and text agents' backup sizes plus the full text size read by reflection;
     * it is the total the progress percentage divides by.
     */
    private long getIndexTotalSize(String backupId) throws Exception {
		long totolBackupSize = 0;
		totolBackupSize += getBackupIndexSize(S_QUERY, backupId);
		totolBackupSize += getBackupIndexSize(S_SEARCH, backupId);
		Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
		Method getBackupIndexSizeMethod = fullTextService.getClass().getDeclaredMethod("getBackupIndexSize", String.class); //$NON-NLS-1$
		long workItemIndexSize = (Long) getBackupIndexSizeMethod.invoke(fullTextService, backupId);
		totolBackupSize += workItemIndexSize;
		return totolBackupSize;
	}

	/**
	 * Online requests are saved as resources and run asynchronously; offline ones are pinned to
	 * this node, whose id is cached in nodeId, and run synchronously. Baselines are set to empty,
	 * so only the given storage areas are reindexed, or everything when storageAreas is null.
	 */
	public long reindex(int indexScope, boolean online, String[] storageAreas) throws TeamRepositoryException, IOException {
		initialize();
		ReindexRequest reindexRequest = new ReindexRequest(context);
		reindexRequest.setIndexScope(indexScope);
		if (!online) {
			if (nodeId == null) {
				nodeId = getLocalNodeId();
			}
			reindexRequest.setClusterNode(nodeId);
		}
		reindexRequest.setStorageAreaScope(storageAreas);
		reindexRequest.setBaselineScope(JFSConstants.EMPTY_STRING_ARRAY);
		return reindex(reindexRequest, !online);
	}

	/**
	 * Leaves both scopes null, which makes it a full reindex for the given scope bits.
	 */
	public long reindexAll(int indexScope, boolean online) throws TeamRepositoryException, IOException {
		initialize();
		ReindexRequest reindexRequest = new ReindexRequest(context);
		reindexRequest.setIndexScope(indexScope);
		if (!online) {
			if (nodeId == null) {
				nodeId = getLocalNodeId();
			}
			reindexRequest.setClusterNode(nodeId);
		}
		return reindex(reindexRequest, !online);
	}

	/**
	 * Exposes the core method; offline selects synchronous handling.
	 */
	public long internalReindex(ReindexRequest reindexRequest, boolean offline) throws TeamRepositoryException, IOException {
		return reindex(reindexRequest, offline);
	}

	/**
	 * Core method implementing all reindex operations.
	 * <p>
	 * A request whose cluster node is not the local node is only saved.
	 * </p>
	 */
	private long reindex(ReindexRequest reindexRequest, boolean synchronous) throws TeamRepositoryException, IOException {
		// Runs under indexingLock. A request pinned to another node is only saved, and its saved
		// time returned. Otherwise agents are collected, an asynchronous request is saved so
		// agents receive its resource, and the result is the current time when synchronous or the
		// saved modified time. Agents whose pending work was deleted during collection get
		// enable() in finally, even if collection or saving fails.
		synchronized (indexingLock) {
			String requestNodeId = reindexRequest.getClusterNode();
			boolean affectAnotherNodeOnly = requestNodeId != null && !isLocalNodeId(requestNodeId);
			if (affectAnotherNodeOnly) {
				IResource resource = saveReindexRequest(reindexRequest);
				return resource.modified().getTime();
			}
			HashSet<LiveIndexAgent> reindexingAgents = new HashSet<LiveIndexAgent>();
			ArrayList<LiveIndexAgent> disabledAgents = new ArrayList<LiveIndexAgent>();
			try {
				collectReindexingAgents(reindexRequest, reindexingAgents, disabledAgents);
				IResource request = synchronous ? null : saveReindexRequest(reindexRequest);
				for (Iterator<LiveIndexAgent> it = reindexingAgents.iterator(); it.hasNext();) {
					LiveIndexAgent agent = it.next();					
					agent.requestReindex(reindexRequest, request);
				}
				return synchronous ? System.currentTimeMillis() : request.modified().getTime();
			} finally {
				for (Iterator<LiveIndexAgent> it = disabledAgents.iterator(); it.hasNext();) {
					LiveIndexAgent agent = it.next();
					agent.enable();
				}
			}
		}
	}

	/**
	 * A null storage or baseline scope means a full reindex: without a current consumer it covers
	 * the private agents and every consumer key, otherwise only the current consumer's agents.
	 * With both scopes set, each named resource adds its consumer's agents without full
	 * preparation, and unknown URIs are skipped. Pending work is deleted only for a full live
	 * reindex, where storageAreas is null.
	 */
	private void collectReindexingAgents(ReindexRequest reindexRequest, HashSet<LiveIndexAgent> reindexingAgents, ArrayList<LiveIndexAgent> knownDisabledAgents) throws TeamRepositoryException {
		String[] storageAreas = reindexRequest.getStorageAreaScope();
		boolean fullLiveReindex = storageAreas == null;
		int indexScope = reindexRequest.getIndexScope();
		ArrayList<LiveIndexAgent> disabledAgents = fullLiveReindex ? knownDisabledAgents : null;
		
		String[] baselineScope = reindexRequest.getBaselineScope();
		if (storageAreas == null || baselineScope == null) {
			String consumerKey = oAuthProviderService.getCurrentConsumer();
			if (consumerKey == null) {
				// no current consumer: internal consumer and all other applications
				collectReindexingAgents(null, indexScope, reindexingAgents, disabledAgents, true);
			    IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult result = getService(IServerQueryService.class).queryData(query, 
						IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (result.hasNext()) {
					    consumerKey = result.nextDataRow().getString(0);
						collectReindexingAgents(consumerKey, indexScope, reindexingAgents, disabledAgents, true);
					}
				} finally {
					result.close();
				}
			} else {
				collectReindexingAgents(consumerKey, indexScope, reindexingAgents, disabledAgents, true);
			}
		} else {
			int length = storageAreas.length;
			for (int i = 0; i < length; i++) {
				IResource resource = context.getResource(storageAreas[i]);
				if (resource != null) {
					String consumerKey = context.getConsumerKey(resource);
					collectReindexingAgents(consumerKey, indexScope, reindexingAgents, disabledAgents, false);
				}
			}
			length = baselineScope.length;
			for (int i = 0; i < length; i++) {
				IResource resource = context.getResource(baselineScope[i]);
				if (resource != null) {
					String consumerKey = context.getConsumerKey(resource);
					collectReindexingAgents(consumerKey, indexScope, reindexingAgents, null, false);
				}
			}
		}
	}

	/**
	 * Consumers whose index awaits deferred deletion are skipped, except in a fronting
	 * application. combinedScope is a bit set: a value with both the S_QUERY and S_SEARCH bits
	 * collects both agents.
	 */
	private void collectReindexingAgents(String consumerKey, int combinedScope, HashSet<LiveIndexAgent> knownAgents,
			ArrayList<LiveIndexAgent> disabledAgents, boolean fullReindex) throws TeamRepositoryException {

		if(!isFrontingApp() && hasDeferredDeletionTask(consumerKey)) {
			return;
		}
		if ((combinedScope & S_QUERY) != 0) {
			collectReindexingAgent(consumerKey, S_QUERY, knownAgents, disabledAgents, fullReindex);
		}
		if ((combinedScope & S_SEARCH) != 0) {
			collectReindexingAgent(consumerKey, S_SEARCH, knownAgents, disabledAgents, fullReindex);
		}
	}

	/**
	 * The HashSet add makes sure each agent is prepared only once, even when several consumers
	 * share the private agent; preparation covers both the live and the history agent.
	 */
	private void collectReindexingAgent(String consumerKey, int indexScope, HashSet<LiveIndexAgent> knownAgents,
			ArrayList<LiveIndexAgent> disabledAgents, boolean fullReindex) {
		LiveIndexAgent liveAgent = getLiveIndexAgent(indexScope, consumerKey);
		if (liveAgent != null && knownAgents.add(liveAgent)) {
			liveAgent.startIndexingIfNeeded();
			if (fullReindex) {
				liveAgent.prepareReindex();
				liveAgent.getHistoryAgent().prepareReindex();
			}
			if (disabledAgents != null) {
				liveAgent.deleteAllPending();
				disabledAgents.add(liveAgent);
			}
		}
	}

	/**
	 * Storage scope is set to empty so only the named baselines are reindexed; offline requests
	 * are pinned to this node as in reindex.
	 */
	public long reindexBaselines(int indexScope, boolean online, String[] baselines) throws TeamRepositoryException, IOException {
		initialize();
		ReindexRequest reindexRequest = new ReindexRequest(context);
		reindexRequest.setIndexScope(indexScope);
		reindexRequest.setStorageAreaScope(JFSConstants.EMPTY_STRING_ARRAY);
		reindexRequest.setBaselineScope(baselines);
		if (!online) {
			if (nodeId == null) {
				nodeId = getLocalNodeId();
			}
			reindexRequest.setClusterNode(nodeId);
		}
		return reindex(reindexRequest, !online);
	}

	/**
	 * Writes creating, deleting and reindexing elements for baselines and saved reindex requests
	 * not yet handled. The starting point is the oldest last-processed history timestamp, over
	 * every agent when consumerKey is null or over that consumer's two agents, an unknown consumer
	 * being a 400. Any other error is only logged.
	 */
	public void renderBaselineProgress(PrintStream printStream, String consumerKey) throws HttpBadRequestException {
		initialize();
		try {
			IServerQueryService queryService = getService(IServerQueryService.class);
			IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);

			long minProcessed;
			if (consumerKey == null) {
				indexAgents[PRIVATE_TRIPLE_AGENT].startIndexingIfNeeded();
				minProcessed = indexAgents[PRIVATE_TRIPLE_AGENT].getHistoryAgent().lastProcessedTimestamp();
				// Slot 0 seeded minProcessed, so the loop starts at slot 1 and keeps the smallest
				// value.
				for (int i = 1, length = indexAgents.length; i < length; i++) {
					if (indexAgents[i] != null) {
						indexAgents[i].startIndexingIfNeeded();
						long lastProcessedTimestamp = indexAgents[i].getHistoryAgent().lastProcessedTimestamp();
						if (lastProcessedTimestamp < minProcessed) {
							minProcessed = lastProcessedTimestamp;
						}
					}
				}
			} else {
				LiveIndexAgent tripleAgent = getLiveIndexAgent(S_QUERY, consumerKey);
				if (tripleAgent != null) {
					tripleAgent.startIndexingIfNeeded();
				} else {
					throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), consumerKey, new Object[] { })); //$NON-NLS-1$
				}
				LiveIndexAgent searchAgent = getLiveIndexAgent(S_SEARCH, consumerKey);
				if (searchAgent != null) {
					searchAgent.startIndexingIfNeeded();
				} else {
					throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), consumerKey, new Object[] { })); //$NON-NLS-1$
				}
				minProcessed = Math.min(tripleAgent.getHistoryAgent().lastProcessedTimestamp(), searchAgent.getHistoryAgent().lastProcessedTimestamp());
			}
			IItemQuery pendingBaselinesQuery = Queries.getAllJFSBaselinesOrReindexRequestsModifiedSince();
			IItemQueryResult result = queryService.queryItems(pendingBaselinesQuery, new Object[] { new Timestamp(minProcessed) });

			try {
				while (result.hasNext()) {
					IItemHandle handle = result.nextHandle();
					IResource resource = (IResource) repositoryItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
					if (resource != null) {
						String uri = resource.getUri();
						long modified = resource.modified().getTime();
						// With all consumers, or on the exact boundary timestamp, an item both
						// history agents already processed is skipped; a missing agent counts as
						// processed.
						if (consumerKey == null || modified == minProcessed) {
							String revisionURI = HttpResourceUtil.getRevisionURI(resource);
							String contextConsumerKey = context.getConsumerKey(resource);
							LiveIndexAgent tripleIndexAgent = getLiveIndexAgent(S_QUERY, contextConsumerKey);
							if (tripleIndexAgent != null) {
								tripleIndexAgent.startIndexingIfNeeded();
							}
							LiveIndexAgent searchindexAgent = getLiveIndexAgent(S_SEARCH, contextConsumerKey);
							if (searchindexAgent != null) {
								searchindexAgent.startIndexingIfNeeded();
							}
							if ((tripleIndexAgent == null || tripleIndexAgent.getHistoryAgent().alreadyProcessed(modified, revisionURI))
									&& (searchindexAgent == null || searchindexAgent.getHistoryAgent().alreadyProcessed(modified, revisionURI))) {
								continue;
							}
						}
						// Baseline resources are reported as deleting when archived and creating
						// otherwise; every other result is a saved reindex request whose body
						// lists the baselines being reindexed.
						if (uri.startsWith("baselines/")) { //$NON-NLS-1$
							if (resource.isArchived()) {
								printStream.append("  <deleting rdf:resource=\""); //$NON-NLS-1$
								printStream.append(context.completeStorageURI(uri));
								printStream.append("\"/>\n"); //$NON-NLS-1$
							} else {
								printStream.append("  <creating rdf:resource=\""); //$NON-NLS-1$
								printStream.append(context.completeStorageURI(uri));
								printStream.append("\"/>\n"); //$NON-NLS-1$
							}
						} else {
							InputStream inputStream = context.contentAsInputStream(resource);
							try {
								ReindexRequest reindexRequest = new ReindexRequest(inputStream, "UTF-8", context, context.getRepositoryJPI()); //$NON-NLS-1$
								String requestNodeId = reindexRequest.getClusterNode();
								// A request pinned to another node ends the whole rendering here,
								// so later items are not listed.
								if (requestNodeId != null && !isLocalNodeId(requestNodeId)) {
									return;
								}
								String[] reindexedBaselines = reindexRequest.getBaselineScope();
								if (reindexedBaselines != null) {
									for (String baselineURI : reindexedBaselines) {
										printStream.append("  <reindexing rdf:resource=\""); //$NON-NLS-1$
										printStream.append(context.completeStorageURI(baselineURI));
										printStream.append("\"/>\n"); //$NON-NLS-1$
									}
								}
							} finally {
								try {
									inputStream.close();
								} catch (IOException e) {
									// ignore
								}
							}
						}
					}
				}
			} finally {
				result.close();
			}
		} catch (HttpBadRequestException e) {
			throw e;
		} catch (Exception e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorFetchingPendingBaselines"), e); //$NON-NLS-1$
		}
	}

	private void renderIndexingFeeds(ServletOutputStream output) {
	}

	/**
	 * The footer is written and the stream closed in finally, so the feed is closed even when
	 * writing the header fails.
	 */
	private void requestIndexingFeeds(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
		Http.setContentTypeAndCharset(response, ContentTypes.CT_APP_ATOM_FEED, "UTF-8"); //$NON-NLS-1$
		ServletOutputStream output = response.getOutputStream();
		try {
			Date now = new Date(getService(ITimeService.class).getCurrentTimeMillis());
			Atom.buildFeedHeader(output, UUID.generate().toString(), "JFS Indexing Feeds", now, request.getRequestURI()); //$NON-NLS-1$
			renderIndexingFeeds(output);
		} finally {
			Atom.buildFeedFooter(output);
			output.close();
		}
	}

	/**
	 * Buffers the whole report in cached content so headers can be set before the body is copied
	 * out. A cluster request gathers each node's progress; if none arrives, or for a node-local
	 * request, this node's agents render progress, all of them when there is no current consumer,
	 * otherwise that consumer's two agents, an unknown consumer being a 400.
	 */
	private void requestIndexingStatus(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
		CachedContent cachedContent = getService(ICachedContentService.class).createCachedContent(-1);
		PrintStream printStream = new PrintStream(cachedContent.getOutputStream());
		
		response.setContentType(ContentTypes.CT_APP_RDF_XML);
		
		printStream.append(REPORT_PREAMBLE);	
		boolean emptyStatus = true;
		
		// Sends a progress request only when none is outstanding, then polls every node: each
		// stale node costs a 250 ms sleep per round, so three stale nodes sleep 750 ms per round,
		// and polling stops once PROGRESS_EXPIRATION has passed.
		if(isClusterRequest(request)) {

			IIndexingProgressService progressService = getService(IIndexingProgressService.class);
			long requestTimeStamp = progressService.getLastProgressRequestTimeStamp(IIndexingProgressService.TYPE.INDEXING);
			if(requestTimeStamp == -1) {
				progressService.sendProgressRequest(IIndexingProgressService.TYPE.INDEXING, oAuthProviderService.getCurrentConsumer());
			}
			String[] id = progressService.getNodeIdSet().keySet().toArray(new String[0]);
			requestTimeStamp = progressService.getLastProgressRequestTimeStamp(IIndexingProgressService.TYPE.INDEXING);
			long start = System.currentTimeMillis();
			boolean check = true;
			while (check) {
				check = false;
				for (int i = 0; i < id.length; i++) {
					long progressTimeStamp = progressService.getProgressInfoTimestamp(id[i], IIndexingProgressService.TYPE.INDEXING);
					if (progressTimeStamp < requestTimeStamp) {
						check = true;
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							//Do nothing
						}
					}
				}
				if ((System.currentTimeMillis() - start) > PROGRESS_EXPIRATION) {
					check = false;
				}
			}
			// Nodes that did not answer in time lose their stale entry; the others' progress goes
			// into the report, and the request is reset for the next call.
			for (int i = 0; i < id.length; i++) {
				if (progressService.getProgressInfoTimestamp(id[i], IIndexingProgressService.TYPE.INDEXING) < requestTimeStamp) {
					progressService.removeProgressInfo(id[i], IIndexingProgressService.TYPE.INDEXING);
				} else {
					emptyStatus = false;	
					printStream.append(progressService.getProgressInfo(id[i], IIndexingProgressService.TYPE.INDEXING));				
				}
			}
			progressService.resetProgressRequest(IIndexingProgressService.TYPE.INDEXING);
		}
		
		if(emptyStatus == true) {
		    String currentConsumer = oAuthProviderService.getCurrentConsumer();
			if (currentConsumer == null) {
				for (int i = 0, length = indexAgents.length; i < length; i++) {
					LiveIndexAgent indexAgent = indexAgents[i];
					if (indexAgent != null) {
						indexAgent.startIndexingIfNeeded();
						indexAgent.renderProgress(printStream);
						indexAgent.getHistoryAgent().renderProgress(printStream);
					}
				}
			} else {
				LiveIndexAgent liveAgent = getLiveIndexAgent(S_QUERY, currentConsumer);
                if (liveAgent ==  null) {
                    throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), currentConsumer, new Object[] { })); //$NON-NLS-1$
                }
                liveAgent.startIndexingIfNeeded();
				liveAgent.renderProgress(printStream);
				liveAgent.getHistoryAgent().renderProgress(printStream);
				
				liveAgent = getLiveIndexAgent(S_SEARCH, currentConsumer);
                if (liveAgent ==  null) {
                    throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), currentConsumer, new Object[] { })); //$NON-NLS-1$
                }
                liveAgent.startIndexingIfNeeded();
				liveAgent.renderProgress(printStream);
				liveAgent.getHistoryAgent().renderProgress(printStream);
			}
			// The full text service's progress is added by reflection; any failure is only logged.
			try {
				final Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
				Method progress = fullTextService.getClass().getDeclaredMethod("renderProgress", new Class[] {PrintStream.class}); //$NON-NLS-1$
				progress.invoke(fullTextService, printStream);
			} catch (Exception e) {
				getLog().error(e);
			}
		}

		printStream.append(REPORT_FOOTER);
		printStream.flush();
		printStream.close();

		Http.setLastModified(response, new Date(getService(ITimeService.class).getCurrentTimeMillis()));

		InputStream inputStream = cachedContent.getInputStream();
		try {
			OutputStream outputStream = response.getOutputStream();
			try {
				StreamUtil.copyAllBytes(inputStream, outputStream);
			} finally {
				outputStream.flush();
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
		// Marks the cached content expired once it has been copied to the response.
		cachedContent.expired();
	}

	/**
	 * Runs under indexingLock. Refuses with 400 when not suspended or when an agent aborted, stops
	 * the backup-server task, resumes every agent on its own named thread and joins them all, then
	 * reschedules the task in multi-indexing mode. suspended turns false only after every join; an
	 * interrupted join is ignored and the loop moves on.
	 */
	public void resume() throws JfsHttpException {
		synchronized (indexingLock) {
			try {
				initialize();
				changingStatus = true;
				if (!suspended) {
					throw new HttpBadRequestException(Messages.getClientString("IndexingService.NotSuspended")); //$NON-NLS-1$
				}
				if (initialized && isAborted()) {
					throw new HttpBadRequestException(
							Messages.getClientString("IndexingService.ResumeAborted")); //$NON-NLS-1$
				}
				if (backupServerTask != null) {
					backupServerTask.stopAndUnschedule();
					backupServerTask = null;
				}
				getLog().info(Messages.getServerString("IndexingService.Resuming")); //$NON-NLS-1$
				final String processQualification = getProcessQualification();
				int length = indexAgents.length;

				final Thread[] threads = new Thread[length];
				for (int i = 0; i < length; i++) {
					final LiveIndexAgent indexAgent = indexAgents[i];
					if (indexAgent != null) {
						threads[i] = new Thread(new Runnable() {
							public void run() {
								indexAgent.resume(false);
							}
						}, processQualification + "jfs.resuming." + indexAgent.processNameSuffix()); //$NON-NLS-1$
						threads[i].start();
					}
				}
				for (int i = 0; i < length; i++) {
					try {
						if (threads[i] != null) {
							threads[i].join();
						}
					} catch (InterruptedException e) {
						// ignore
					}
				}
				if(HttpIndexingService.ENABLE_MULTI_INDEXING) {
					backupServerTask = new BackupServerAgentsWakeUpTask(getService(IPrimaryAndBackupServersManager.class));
					backupServerTask.schedule();
				}
				suspended = false;
			} finally {
				changingStatus = false;
			}
			getLog().info(Messages.getServerString("IndexingService.Resumed")); //$NON-NLS-1$
		}
	}

	private IContent saveContent(String contentType, String contentEncoding, int contentLength, InputStream input) throws TeamRepositoryException, IOException {
		return getService(IHttpResourceService.class).saveContent(contentType, contentEncoding, input, contentLength, null);
	}

	/**
	 * Renders the request to RDF/XML bytes, saves them as content, and stores a public, unarchived
	 * resource at reindex/ plus the content UUID; the storage-area flag is true when a current
	 * consumer exists. License failures become 403, other failures are logged and rethrown.
	 */
	private IResource saveReindexRequest(ReindexRequest reindexRequest) throws TeamRepositoryException, IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream printStream = new PrintStream(baos);
			reindexRequest.render(printStream);
			printStream.flush();
			printStream.close();
			byte[] bytes = baos.toByteArray();
			IContent content = saveContent(ContentTypes.CT_APP_RDF_XML, "UTF-8", bytes.length, new ByteArrayInputStream(bytes)); //$NON-NLS-1$
			String requestURI = "reindex/" + content.getContentId().getUuidValue(); //$NON-NLS-1$
			IResource resource = getService(IHttpResourceService.class).createApplicationStorageArea(
					oAuthProviderService.getCurrentConsumer() != null);
			resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
			resource.setContextId(IContext.PUBLIC);
			resource.setUri(requestURI);
			resource.setContent(content);
			resource.setContentType(ContentTypes.CT_APP_RDF_XML);
			resource.setArchived(false);
			resource = getService(IHttpResourceService.class).saveResource(resource);
			return resource;
		} catch (HttpConflictException e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorSavingReindexRequest"), e); //$NON-NLS-1$
			throw e;
		} catch (IOException e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorSavingReindexRequest"), e); //$NON-NLS-1$
			throw e;
		} catch (LicenseNotGrantedException e) {
			throw new HttpForbiddenException(e.getMessage()); 
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorSavingReindexRequest"), e); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * A null scope passes. Each URI is resolved through the context and checked for the current
	 * consumer; perform_POST answers a PermissionDeniedException from here with 403.
	 */
	private void scopePermissionGranted(String[] scope) throws TeamRepositoryException {
		if (scope != null) {
			for (String storageAreaUri : scope) {
				IResource resource = context.getResource(storageAreaUri);
				ResourceAuthorizationVerifier.INSTANCE.verifyAccessAuthorization(resource,
						getService(IResourceServiceInternal.class), oAuthProviderService.getCurrentConsumer());
			}
		}
	}

	/**
	 * Returns false until initialize has completed. Renders the same progress as the status
	 * report, silently skipping unknown consumers, and sends it under the local node id; true only
	 * when the progress service accepts it, and send failures are logged.
	 */
	public boolean sendProgressIntoTheGrid(String consumerKey) {
		if (!initialized) {
			return false;
		}
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(output);
				
		if (consumerKey == null) {
			for (int i = 0, length = indexAgents.length; i < length; i++) {
				LiveIndexAgent indexAgent = indexAgents[i];
				if (indexAgent != null) {
					indexAgent.startIndexingIfNeeded();
					indexAgent.renderProgress(printStream);
					indexAgent.getHistoryAgent().renderProgress(printStream);
				}
			}
		} else {
			LiveIndexAgent liveAgent = getLiveIndexAgent(S_QUERY, consumerKey);
            if (liveAgent != null) {
            	liveAgent.startIndexingIfNeeded();
            	liveAgent.renderProgress(printStream);
            	liveAgent.getHistoryAgent().renderProgress(printStream);
            }
			
			liveAgent = getLiveIndexAgent(S_SEARCH, consumerKey);
            if (liveAgent != null) {
            	liveAgent.startIndexingIfNeeded();
            	liveAgent.renderProgress(printStream);
            	liveAgent.getHistoryAgent().renderProgress(printStream);
            }
			
		}
		
		String progressInfo = new String(output.toByteArray());
		
		printStream.flush();
		printStream.close();

		IIndexingProgressService indexingProgressService = getService(IIndexingProgressService.class);
		
		try {
			if(indexingProgressService.sendProgressInfo(getLocalNodeId(), IIndexingProgressService.TYPE.INDEXING, progressInfo)) {
				return true;
			}
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorReportingStatus"), e);
		}
		return false;
	}

	public void setFrontingApp(boolean isFrontingApp) {
		serverMode = isFrontingApp ? "APPLICATION" : null; //$NON-NLS-1$
	}

	/**
	 * Ignored before initialize. In single-index mode both private agents and their history agents
	 * take the new state; otherwise only this application's cached agents do, and an uncached
	 * application is left alone.
	 */
	public void setMigrationInProgress(String applicationId, MigrationState migrationState) {
		if (!initialized) {
			return;
		}
		boolean migrationInProgress = isMigrationInProgress(migrationState);
		if(!ENABLE_MULTI_INDEXING) {
			LiveIndexAgent indexAgent = indexAgents[PRIVATE_TEXT_AGENT];
			indexAgent.setMigrationInProgress(migrationInProgress);
			indexAgent.getHistoryAgent().setMigrationInProgress(migrationInProgress);
			indexAgent = indexAgents[PRIVATE_TRIPLE_AGENT];
			indexAgent.setMigrationInProgress(migrationInProgress);
			indexAgent.getHistoryAgent().setMigrationInProgress(migrationInProgress);
		} else {
			LiveIndexAgent indexAgent = consumerKeysToTextAgents.get(applicationId);
			if(indexAgent != null) {
				indexAgent.setMigrationInProgress(migrationInProgress);
				indexAgent.getHistoryAgent().setMigrationInProgress(migrationInProgress);
			}
			indexAgent = consumerKeysToTripleAgents.get(applicationId);
			if(indexAgent != null) {
				indexAgent.setMigrationInProgress(migrationInProgress);
				indexAgent.getHistoryAgent().setMigrationInProgress(migrationInProgress);
			}
		}
	}

	/**
	 * Mirror of resume: refuses with 400 when already suspended or when an agent aborted, stops
	 * the backup-server task, suspends every agent on its own thread and joins them, and sets
	 * suspended only after every join. Unlike resume it does not initialize first and does not
	 * reschedule the task.
	 */
	public void suspend() throws JfsHttpException {
		synchronized (indexingLock) {
			try {
				changingStatus = true;
				if (suspended) {
					throw new HttpBadRequestException(
							Messages.getClientString("IndexingService.AlreadySuspended")); //$NON-NLS-1$
				}
				if (initialized && isAborted()) {
					throw new HttpBadRequestException(
							Messages.getClientString("IndexingService.AlreadyAborted")); //$NON-NLS-1$
				}
				getLog().info(Messages.getServerString("IndexingService.Suspending")); //$NON-NLS-1$
				if (backupServerTask != null) {
					backupServerTask.stopAndUnschedule();
					backupServerTask = null;
				}
				final String processQualification = getProcessQualification();
				int length = indexAgents.length;
				final Thread[] threads = new Thread[length];
				for (int i = 0; i < length; i++) {
					final LiveIndexAgent indexAgent = indexAgents[i];
					if (indexAgent != null) {
						threads[i] = new Thread(new Runnable() {
							public void run() {
								indexAgent.suspend();
							}
						}, processQualification + "jfs.suspending." + indexAgent.processNameSuffix()); //$NON-NLS-1$
						threads[i].start();
					}
				}
				for (int i = 0; i < length; i++) {
					try {
						if (threads[i] != null) {
							threads[i].join();
						}
					} catch (InterruptedException e) {
						// ignore
					}
				}
				suspended = true;
			} finally {
				changingStatus = false;
			}
			getLog().info(Messages.getServerString("IndexingService.Suspended")); //$NON-NLS-1$
		}
	}

	/**
	 * True for any existing file or directory at the path.
	 */
	public boolean backupExists(String location) {
		File dir = new File(location);
		if (dir.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Each agent is flagged as backing up just before its own backup, and both flags are cleared
	 * in finally whatever fails. IndexConnectionException only records the indexer name and moves
	 * on to the history agent; any other IOException ends the backup.
	 */
	private void backupIndexes(LiveIndexAgent agent, ZipOutputStream zipOutput, String backupId) throws IOException {
		try {
			agent.setBackupInProgress(true);
			try {
				agent.backupIndexes(zipOutput, backupId);		
			} catch (IOException e) {
				if (e instanceof IndexConnectionException) {
					agentsList.add(agent.getIndexerName());
				} else {
					throw e;
				}
			}
			agent.getHistoryAgent().setBackupInProgress(true);
			try {
				agent.getHistoryAgent().backupIndexes(zipOutput, backupId);
			} catch (IOException e) {
				if (e instanceof IndexConnectionException) {
					agentsList.add(agent.getHistoryAgent().getIndexerName());
				} else {
					throw e;
				}
			}
		} finally {
			agent.getHistoryAgent().setBackupInProgress(false);
			agent.setBackupInProgress(false);
		}
	}

	/**
	 * One DiagnosticResult gathers all diagnoses and its status is checked after each one, so the
	 * first agent whose report is not OK rejects the backup with 412. The private agent comes
	 * first, then each distinct consumer agent; other failures are wrapped in
	 * TeamRepositoryException.
	 */
	public void checkAgentBeforeBackup(int kind) throws TeamRepositoryException, HttpPreconditionFailedException {
		try {
			DiagnosticResult result = new DiagnosticResult();
			ArrayList<AbstractIndexAgent> processedAgent = new ArrayList<AbstractIndexAgent>();
			LiveIndexAgent agent = getLiveIndexAgent(kind, null);
			agent.diagnose(result);
			if(!result.getStatus().equals("OK")) { //$NON-NLS-1$
				throw new HttpPreconditionFailedException();
			}
			agent.getHistoryAgent().diagnose(result);
			if(!result.getStatus().equals("OK")) { //$NON-NLS-1$
				throw new HttpPreconditionFailedException();
			}
			processedAgent.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(kind, consumerKey);
						if (agent != null && !processedAgent.contains(agent)) {
							agent.diagnose(result);
							if(!result.getStatus().equals("OK")) { //$NON-NLS-1$
								throw new HttpPreconditionFailedException();
							}
							agent.getHistoryAgent().diagnose(result);
							if(!result.getStatus().equals("OK")) { //$NON-NLS-1$
								throw new HttpPreconditionFailedException();
							}
							processedAgent.add(agent);
						}
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (HttpPreconditionFailedException c) {
			throw c;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Writes the private agent and then each distinct consumer agent into the same zip stream; any
	 * failure is wrapped and ends the backup.
	 */
	public void backupIndexes(ZipOutputStream zipOutput, int kind, String backupId) throws TeamRepositoryException {
		try {
			ArrayList<AbstractIndexAgent> processedAgent = new ArrayList<AbstractIndexAgent>();
			LiveIndexAgent agent = getLiveIndexAgent(kind, null);
			backupIndexes(agent, zipOutput, backupId);
			processedAgent.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(kind, consumerKey);
						if (agent != null && !processedAgent.contains(agent)) {
							backupIndexes(agent, zipOutput, backupId);
							processedAgent.add(agent);
						}
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Adds the live and history sizes of the private agent and of each distinct consumer agent,
	 * the same set backupIndexes writes.
	 */
	private long getBackupIndexSize(int kind, String backupId) throws TeamRepositoryException {
		long totalSize = 0;
		ArrayList<AbstractIndexAgent> computedAgent = new ArrayList<AbstractIndexAgent>();
		LiveIndexAgent agent = getLiveIndexAgent(kind, null);
		totalSize += getBackupIndexSize(agent, backupId);
		computedAgent.add(agent);
		if (ENABLE_MULTI_INDEXING) {
			IDataQuery query = Queries.getAllAuthKeysQuery();
			IDataQueryResult result = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (result.hasNext()) {
					String consumerKey = result.nextDataRow().getString(0);
					agent = getLiveIndexAgent(kind, consumerKey);
					if (agent != null && !computedAgent.contains(agent)) {
						totalSize += getBackupIndexSize(agent, backupId);
						computedAgent.add(agent);
					}
				}
			} finally {
				result.close();
			}
		}
		return totalSize;
	}
	
	private long getBackupIndexSize(LiveIndexAgent agent, String backupId) throws TeamRepositoryException {
		long totalSize = 0;
		try {
			totalSize += agent.getBackupIndexSize(backupId);
			totalSize += agent.getHistoryAgent().getBackupIndexSize(backupId);
			return totalSize;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Walks every consumer key even with multi-indexing off, where each key resolves to the
	 * private agent and the list check keeps one entry. All live agents share one optimization id
	 * and all history agents another; a failing agent is logged and the rest still run.
	 */
	public void optimize(int kind, String optimizationType) throws TeamRepositoryException {
		try {
			ArrayList<LiveIndexAgent> agentsToOptimize = new ArrayList<LiveIndexAgent>();
			LiveIndexAgent agent = getLiveIndexAgent(kind, null);
			agentsToOptimize.add(agent);
			IDataQuery query = Queries.getAllAuthKeysQuery();
			IDataQueryResult result = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (result.hasNext()) {
					String consumerKey = result.nextDataRow().getString(0);
					agent = getLiveIndexAgent(kind, consumerKey);
					if (agent != null && !agentsToOptimize.contains(agent)) {
						agentsToOptimize.add(agent);
					}
				}
			} finally {
				result.close();
			}
			
			final UUID liveOptimizationId = UUID.generate();
			final UUID historyOptimizationId = UUID.generate();
			for(LiveIndexAgent oneAgent: agentsToOptimize) {
				try {
					oneAgent.optimize(liveOptimizationId, optimizationType);
				} catch (Exception e) {
					getLog().error(oneAgent.getIndexerName(), e);
				}
				try {
					oneAgent.getHistoryAgent().optimize(historyOptimizationId, optimizationType);
				} catch (Exception e) {
					getLog().error(oneAgent.getIndexerName(), e);
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	public boolean hasProcessedResouces(AbstractIndexAgent agent) {
		return agent.hasProcessedResouces();
	}
	
	/**
	 * Starts the index and RDF services before activating; stopService deactivates first and stops
	 * them afterwards.
	 */
	public void startService() {
		getService(ILuceneService.class).startService();
		getService(IRDFService.class).startService();
		activate();
	}
	
	/**
	 * Ignores null and internal_consumer. Removes the consumer's map entries and nulls, then
	 * stops, every slot whose agent has that key, without compacting the array. A private
	 * consumer's entries point to the shared private agent, whose key is internal_consumer, so
	 * that agent keeps running.
	 */
	public void stopAgent(String consumerKey) {
    	if (consumerKey == null || consumerKey.equals("internal_consumer")) { //$NON-NLS-1$
    		return;
    	}
    	
    	initialize();
    	
		synchronized (agentLock) {
	    	consumerKeysToTripleAgents.remove(consumerKey);
	    	consumerKeysToTextAgents.remove(consumerKey);
	    	for (int i = 0; i < indexAgents.length; i++) {
	    		LiveIndexAgent agent = indexAgents[i];
	    		if (agent != null && agent.getConsumerKey().equals(consumerKey)) {
	    			indexAgents[i] = null;
	    			agent.stop(isSuspended());
	    		}
	    	}
		}
	}

	public void stopService() {
		deactivate();
		getService(ILuceneService.class).stopService();
		getService(IRDFService.class).stopService();
	}
	
	/**
	 * Serialized on the instance monitor. In single-index mode every key becomes
	 * internal_consumer, so all callers share one notifier. The first request for a key also
	 * starts both of its agents.
	 */
	public synchronized ChangeNotifier changeNotifier(String consumerKey) {
		if (!ENABLE_MULTI_INDEXING) {
			consumerKey = "internal_consumer"; //$NON-NLS-1$
		}
		ChangeNotifier notifier = changeNotifiers.get(consumerKey);
		if (notifier == null) {
			changeNotifiers.put(consumerKey, notifier = new InternalChangeNotifier(consumerKey));
			getLiveIndexAgent(S_SEARCH, consumerKey).startIndexingIfNeeded();
			getLiveIndexAgent(S_QUERY, consumerKey).startIndexingIfNeeded();
		}
		return notifier;
	}

	/**
	 * Returns <code>true</code> if an application has been deleted but its index
	 * not deleted yet.
	 */
	private boolean hasDeferredDeletionTask(String consumerKey) throws TeamRepositoryException {
		// Builds a new marker on each call and looks the key up in its set of deferred consumer
		// keys.
		DeferredDeletionMarker marker = new DeferredDeletionMarker(getService(IInternalTransactionService.class),
				getService(IPersistentMappingService.class));
		return marker.getDeferredConsumerKeys().contains(consumerKey);
	}
	
	public boolean hasDetectedCrash(AbstractIndexAgent agent) {
		return agent.hasDetectedCrash();
	}
	
	/**
	 * The private agent gets the request without startIndexingIfNeeded; each distinct consumer
	 * agent is started first.
	 */
	public void cleanUpUnusedVersions(int kind) throws TeamRepositoryException {
		try {
			ArrayList<AbstractIndexAgent> processedAgent = new ArrayList<AbstractIndexAgent>();
			LiveIndexAgent agent = getLiveIndexAgent(kind, null);
			agent.requestCleanUpUnusedVersions();
			processedAgent.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(kind, consumerKey);			
						if (agent != null && !processedAgent.contains(agent)) {
							agent.startIndexingIfNeeded();
							agent.requestCleanUpUnusedVersions();
							processedAgent.add(agent);
						}
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Same pattern as cleanUpUnusedVersions, but requests compaction and covers triple agents
	 * only.
	 */
	public void compactIndexes() throws TeamRepositoryException {
		try {
			ArrayList<AbstractIndexAgent> processedAgent = new ArrayList<AbstractIndexAgent>();
			LiveIndexAgent agent = getLiveIndexAgent(S_QUERY, null);
			agent.requestIndexesCompaction();
			processedAgent.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(S_QUERY, consumerKey);			
						if (agent != null && !processedAgent.contains(agent)) {
							agent.startIndexingIfNeeded();
							agent.requestIndexesCompaction();
							processedAgent.add(agent);
						}
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Adds each agent's and its history agent's cleanup diagnosis; diagnoseCompaction below walks
	 * the agents the same way.
	 */
	public void diagnoseUnusedVersionsCleanUp(DiagnosticResult result) throws TeamRepositoryException {
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				indexAgent.diagnoseUnusedVersionsCleanUp(result);
				HistoryAgent historyAgent = indexAgent.getHistoryAgent();
				if(historyAgent != null) {
					historyAgent.diagnoseUnusedVersionsCleanUp(result);
				}
			}
		}
	}

	public void diagnoseCompaction(DiagnosticResult result) throws TeamRepositoryException {
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				indexAgent.diagnoseCompaction(result);
				HistoryAgent historyAgent = indexAgent.getHistoryAgent();
				if(historyAgent != null) {
					historyAgent.diagnoseCompaction(result);
				}
			}
		}
	}

	/**
	 * Static, taking the configuration service and log as parameters. A missing property makes the
	 * Boolean unboxing throw, which is logged, so that case also returns true.
	 */
	public static boolean mustCheckPossibleIndexesCorruption(IServerConfigurationService server, Log log) {
		try {
			Map<String, Object> propMap = server.getConfiguration(HttpIndexingService.class.getName()).getPropertiesMap();
			return ((Boolean) propMap.get(HttpIndexingService.POSSIBLE_INDEXES_CORRUPTION_CHECK)).booleanValue();
			} catch(Exception e) {
				log.error(e);
			}
		// if the configuration can't be read, the check stays required
		return true;
	}
	
	/**
	 * Scheduled by initialize and resume in multi-indexing mode; each execution creates agents for
	 * every consumer key and then calls startIndexingIfNeeded on every agent slot. Failures are
	 * logged, so execute itself never throws.
	 */
	private class BackupServerAgentsWakeUpTask extends AbstractBackupServerTask {
    	public BackupServerAgentsWakeUpTask(IPrimaryAndBackupServersManager manager) {
    		super(manager);
    	}
    	
    	public void execute(IProgressMonitor monitor) {
    		try {
				HttpIndexingService.this.createAllIndexAgents();
		    	
				int length = HttpIndexingService.this.indexAgents.length;
				for (int i = 0; i < length; i++) {
					LiveIndexAgent indexAgent = HttpIndexingService.this.indexAgents[i];
					if (indexAgent != null) {
						indexAgent.startIndexingIfNeeded();
					}
				}
			} catch (Exception e) {
				HttpIndexingService.this.getLog().error(e);
			}
    	}
    	/**
    	 * Reports the task as asynchronous to its base class.
    	 */
    	public boolean isSynchronous() {
    		return false;
    	}
    }
}
