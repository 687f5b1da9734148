/*
 * Runs the text and relational (triple) indexing agents: one private pair for internal use and,
 * when multi-indexing is on, a further pair for each non-private OAuth consumer key. It also
 * serves HTTP requests that report progress, suspend or resume indexing, and ask for a reindex.
 * initialize() runs lazily and only once per activation; it builds the shared IndexingContext,
 * fills slots 0 and 1 of indexAgents, resumes the agents unless indexing is suspended, and checks
 * this node's cluster id against the progress service. getLiveIndexAgent creates consumer agents
 * on demand, appends them to indexAgents and caches them in two maps keyed by consumer key. A
 * reindex request is rendered as RDF and stored as a "reindex/" resource, then announced to the
 * polling service once for each affected key. indexingLock serializes initialization, reindexing,
 * suspend, resume and store clearing, and deactivate() resets all of this state.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpConflictException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IIndexingProgressService;
import com.ibm.team.jfs.indexing.service.IIndexingService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.HistoryAgent;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TextIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TripleIndexAgent;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.read.internal.ResourceAuthorizationVerifier;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.util.Atom;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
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
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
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
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

/**
 * The mutable state behind these methods (locks, context, status flags, cached URL and root
 * directory) is declared at the end of the class. indexAgents and the two consumer maps are the
 * agent tables that every status, progress and suspend or resume method walks.
 */
@SuppressWarnings("restriction")
public class IndexingService extends TeamRawService implements IIndexingService {

    /*
     * Flag that enables multiple indexers. Cleared by the system property jfs.disable.multi.indexing.
     * If true, a set of indexes per consumerKey is used, otherwise build only one index for all 
     * applications accessing JFS, and reuses indexes created for internal usage
     */
    public static boolean ENABLE_MULTI_INDEXING = true;
    
    /**
     * Recomputed on every activate(); it is true unless the system property
     * jfs.allow.migration.queries is set to "true".
     */
    public static boolean RESTRICT_QUERIES_DURING_MIGRATION = false;
        
    /**
     * Upper bound in milliseconds on waiting for cluster progress replies in initialize() and
     * requestIndexingStatus(). Both poll every 250 ms, so the bound allows about 80 polls.
     */
    private static final int PROGESS_EXPIRATION = 20000;

    public static final boolean VERBOSE = false;

    public static final boolean STATS = false;

    /**
     * Marker that reindex() places into the baseline scope of a full reindex request before saving
     * it a second time.
     */
    public static final String ALL_BASELINES = "allBaselines"; //$NON-NLS-1$

    /**
     * Name of the file, in the context configuration directory, that holds this node's cluster id
     * as a UUID string.
     */
    private static final String NODEID_FILE = "clusterNodeId";  //$NON-NLS-1$

	/**
	 * Cached copy of this node's id. It is filled by getNodeId(), replaced when
	 * getLocalNodeId(true) renews it, and cleared by deactivate().
	 */
	private String nodeId;
    
    /**
     * Configuration key for how often agents persist their timestamp; getPersistTimestampEvery()
     * falls back to 60000 when the key is unset.
     */
    private static final String CONFIG_PROPERTY_PERSIST_TIMESTAMP_EVERY = "persist.timestamp.every"; //$NON-NLS-1$    
    
    public static final long POLL_FOR_CHANGES_EVERY = 0L;

    /**
     * Opening of the RDF/XML progress document; agents' renderProgress output is written between
     * this and REPORT_FOOTER.
     */
    public static final String REPORT_PREAMBLE = "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n" + //$NON-NLS-1$
        "<jazz:IndexingProgress \n" + //$NON-NLS-1$
        "    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" \n" + //$NON-NLS-1$
        "    xmlns:jazz=\"http://jazz.net/xmlns/foundation/1.0/\" \n" + //$NON-NLS-1$
        "    rdf:about=\"\"> \n"; //$NON-NLS-1$

    public static final String REPORT_FOOTER = "</jazz:IndexingProgress> \n"; //$NON-NLS-1$

    public static String onewayQuoteUrl(String url) {

        return url.replace(":", "_").replace("/", "_").replace("?", "_").replace("&", "_").replace("=", "_").replace("+", "_").replace("#", "_").replace(" ", "_"); // $NON-NLS-N$
    }

    /**
     * Fixed slot of the internal relational agent in indexAgents; consumer agents are appended
     * from index 2 onward.
     */
    private static final int PRIVATE_TRIPLE_AGENT = 0;

    /**
     * Fixed slot of the internal text agent in indexAgents.
     */
    private static final int PRIVATE_TEXT_AGENT = 1;

    
    /**
     * Prefix that isLocalRequest() looks for on the request repository URL.
     */
    protected static final String SERVER_URI_LOCAL = "local://com.ibm.team.repository.common"; //$NON-NLS-1$
    
    /**
     * Built on first use by getHttpClient() and dropped by deactivate(), so the next activation
     * builds a new one against the then-current public URL.
     */
    private HttpClient httpClient;

    /**
     * Created and started in activate() and stopped and nulled in deactivate();
     * getIndexerRegistry() returns null between those two points.
     */
    private IndexerRegistry indexerRegistry = null;

    /**
     * Holds two null slots until initialize() fills them. It grows by one for each new non-private
     * consumer agent, and most loops here dereference every slot, so they rely on initialize()
     * having run.
     */
    LiveIndexAgent[] indexAgents = new LiveIndexAgent[2];

    /**
     * Maps a consumer key to its relational agent. Private consumers map to the shared private
     * agent, so the same agent can appear under several keys.
     */
    HashMap<String, LiveIndexAgent> consumerKeysToTripleAgents = new HashMap<String, LiveIndexAgent>();
    /**
     * Counterpart of consumerKeysToTripleAgents for text agents, with the same sharing of the
     * private agent.
     */
    HashMap<String, LiveIndexAgent> consumerKeysToTextAgents = new HashMap<String, LiveIndexAgent>();

    private long lastReceivedChangeEventTime;

    /**
     * Runs super.activate() first, then reads the system-property flags, starts a new indexer
     * registry and looks up services. If a service lookup throws IllegalArgumentException, the
     * exception is only logged, so activation continues. Because IInternalContentService is looked
     * up first, its failure also leaves oAuthProviderService null. Agents are not created here;
     * that waits for initialize().
     */
    @Override
	protected void activate() {
    
        super.activate();

        getLog().debug("Indexing: starting ..."); //$NON-NLS-1$
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case, so multi-indexing stays on when the property is absent. The field is static, so
        // the value applies to every instance.
        ENABLE_MULTI_INDEXING = !Boolean.getBoolean("jfs.disable.multi.indexing"); //$NON-NLS-1$
        if(!ENABLE_MULTI_INDEXING) {
        	getLog().warn(Messages.getServerString("IndexingService.MultiIndexingDisabled"));
        }
        
        // Same rule as above: queries stay restricted unless jfs.allow.migration.queries is
        // explicitly "true".
        RESTRICT_QUERIES_DURING_MIGRATION = !Boolean.getBoolean("jfs.allow.migration.queries"); //$NON-NLS-1$
       
        if(!RESTRICT_QUERIES_DURING_MIGRATION) {
        	getLog().warn("Queries are allowed by default during migration");
        }
        
        // A new registry is built on every activation because deactivate() stops the previous one
        // and nulls the field.
        indexerRegistry = new IndexerRegistry();
        indexerRegistry.start();

        try {
            internalContentService = (IInternalContentService) getService(IInternalContentService.class);
            oAuthProviderService = (IOAuthProviderService) getService(IOAuthProviderService.class);
        } catch (IllegalArgumentException e) {
            getLog().info(Messages.getServerString("IndexingService.NoInternalContentService"), e); //$NON-NLS-1$
        }

        // The maximum literal size is read once per activation and returned by
        // getRDFLiteralMaxLength().
        this.rdfLiteralMaxLength = getIntegerConfigProperty("max.rdf.literal.size");

    }
    
    /**
     * Maps a PermissionDeniedException for the JazzAdmins permission to false; any other exception
     * from the permission service propagates to the caller. Only perform_POST uses it.
     */
    private boolean adminPermissionGranted() {
		IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
		try {
			permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			return false;
		}
		return true;
	}
    
    /**
     * Deletes each index folder that getConsumerIndexRoots() accepts. It holds indexingLock, so it
     * cannot overlap initialize(), reindex(), suspend() or resume(). A null listing (the root
     * missing or unreadable) deletes nothing. The first IOException is wrapped and stops the loop,
     * so any later folders are left in place.
     */
    public void clearIndexStore() throws TeamRepositoryException {
        synchronized (indexingLock) {
            File[] children = getConsumerIndexRoots();
            if(children != null) {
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
	 * Reads every consumer key from column 0 of the all-auth-keys query and asks getLiveIndexAgent
	 * for both scopes, which creates missing agents as a side effect. A null result for one key
	 * does not stop the loop. The query result is closed in finally even if agent creation throws.
	 */
	public void createAllIndexAgents() throws TeamRepositoryException {
		IDataQuery q = Queries.getAllAuthKeysQuery();
		IDataQueryResult result;
		IServerQueryService queryService = (IServerQueryService) this.getService(IServerQueryService.class);
		result = queryService.queryData(q, IServerQueryService.EMPTY_PARAMETERS);
		try {		
			while (result.hasNext()) {
				String consumerKey = result.nextDataRow().getString(0);
				// scope 1: text indexing, scope 2: relational indexing
				this.getLiveIndexAgent(1, consumerKey);
				this.getLiveIndexAgent(2, consumerKey);
			}
		} finally {
			result.close();
		}
		
	}

    /**
     * Pushes the current persist interval into every existing agent and its history agent; agents
     * created later read the interval when they are constructed. Null slots are skipped, so this
     * works before initialize().
     */
    @Override
	protected void configurationChanged() {
    
        super.configurationChanged();
        long persistTimestampEvery = getPersistTimestampEvery();
        for (int i = 0, l = this.indexAgents.length; i < l; i++) {
        	LiveIndexAgent agent = this.indexAgents[i];
        	if(agent != null) {
        		agent.persistTimestampEvery = persistTimestampEvery;
        		agent.getHistoryAgent().persistTimestampEvery = persistTimestampEvery;
        	}
        }

    }

    /**
     * Stops the registry, then every agent, then replaces the agent tables and clears cached state
     * so that the next activate() and initialize() rebuild everything from scratch.
     * super.deactivate() runs last.
     */
    @Override
	protected void deactivate() {
    
        long time = System.currentTimeMillis();
        // Shutdown is logged only when a private agent exists, that is, when initialize() had run
        // during this activation.
        boolean logShutdownProcess = indexAgents[0] != null || indexAgents[1] != null;
        if (logShutdownProcess) {
            getLog().info(Messages.getServerString("IndexingService.StoppingAgents")); //$NON-NLS-1$
        }
        
        if( indexerRegistry != null) {
	        indexerRegistry.stop();
	        indexerRegistry = null;
        }
        
        for (int i = 0, l = this.indexAgents.length; i < l; i++) {
        	LiveIndexAgent agent = this.indexAgents[i];
        	if(agent != null) {
        		agent.stop();
        	}
        }
        
        // Fresh containers are created rather than cleared, so a reference another thread still
        // holds to the old array or maps is left unchanged.
        this.indexAgents = new LiveIndexAgent[2];
        this.consumerKeysToTripleAgents = new HashMap<String, LiveIndexAgent>();
        this.consumerKeysToTextAgents = new HashMap<String, LiveIndexAgent>();
        this.nodeId = null;
        // Resetting this flag makes the next initialize() build new private agents and a new
        // context.
        this.initialized = false;
        this.repositoryURL = null;
        this.httpClient = null;
        this.context = null;
        this.indexRootDirectory = null;
        if (logShutdownProcess) {
            getLog().info(NLS.bind(Messages.getServerString("IndexingService.StoppedAgents"), Long.valueOf((System.currentTimeMillis() - time)), new Object[0] )); //$NON-NLS-1$
        }
        super.deactivate();
    
    }

    /**
     * Null slots are skipped, so this is safe to call before initialize(); each agent's history
     * agent is also diagnosed when present.
     */
    public void diagnose(DiagnosticResult diagnostic) throws TeamRepositoryException {
        for (int i = 0, l = this.indexAgents.length; i < l; i++) {
        	LiveIndexAgent agent = this.indexAgents[i];
        	if(agent != null) {
		 		agent.diagnose(diagnostic);
		 		HistoryAgent historyAgent = agent.getHistoryAgent();
		      if (historyAgent!=null) historyAgent.diagnose(diagnostic);
        	}
        }
    }

	/**
	 * Adds each agent's backlog and its history agent's backlog in an int and widens the total to
	 * long on return. Every slot is dereferenced, so slots 0 and 1 must already be filled by
	 * initialize().
	 */
	public long getBacklogCount() {
		int count = 0;
		for (int i = 0, l = this.indexAgents.length; i < l; i++) {
			LiveIndexAgent agent = this.indexAgents[i];
			count = count + agent.getBacklogCount();
			count = count + agent.getHistoryAgent().getBacklogCount();
		}
		return count;
	} 
    
    /**
     * The internal index lives under the repository root item's UUID; any other key is used
     * directly as the folder name. Example: with root "/idx", key "abc" gives "/idx/abc" on a
     * system whose separator is "/". If the repository root cannot be read, the internal index
     * falls back to the folder "_error_index_".
     */
    public String getConsumerIndexRoot(String consumerKey) {
    	if("internal".equals(consumerKey)) {
			try {
				return getIndexRootDirectory() + File.separator + ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).getRepositoryRoot().getItemId().getUuidValue();
			} catch (TeamRepositoryException e) {
				return getIndexRootDirectory() + File.separator + "_error_index_";
			}
    	} else {
    		return getIndexRootDirectory() + File.separator + consumerKey;
    	}
    }

    /**
     * Returns null when the index root is not a readable directory. A plain file is rejected
     * because its listFiles() is null. Only the first entry returned by listFiles() is tested for
     * the "jfs-" prefix, and File.listFiles() guarantees no order.
     */
    public File[] getConsumerIndexRoots() {
		// Only folders holding "jfs-" index files are considered as indexes.
		// The folder of "internal indexes" is a special case.
		
    	return new File(getIndexRootDirectory()).listFiles(new FileFilter(){

			public boolean accept(File dir) {
				if("internal".equals(dir.getName())) {
					return true;
				}

				File[] children = dir.listFiles();
				if(children != null && children.length > 0 && children[0].getName().startsWith("jfs-")) {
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
            client.getHostConfiguration().setHost(url.getHost(), url.getPort() == -1 ? defaultPort : url.getPort(),
                protocol);
            httpClient = client;
        }
        return httpClient;

    }

    public IndexerRegistry getIndexerRegistry() {
        return indexerRegistry;
    }

    /**
     * Forces initialize() when no context exists yet, so callers never get the null context that
     * deactivate() leaves behind.
     */
    public IndexingContext getIndexingContext() {

        if (context == null) {
            initialize();
        }
        return context;

    }
    
    /**
     * Returns the largest remaining time across all live and history agents, or 0 when none
     * reports more. Every slot is dereferenced, so initialize() must have run.
     */
    public long getIndexingRemainingTime() {
    	long remainingTime = 0L;
    	for (int i = 0, l = this.indexAgents.length; i < l; i++) {
    	 LiveIndexAgent agent = this.indexAgents[i];
       if(agent.getRemainingTime()>remainingTime) remainingTime = agent.getRemainingTime();
       HistoryAgent historyAgent = agent.getHistoryAgent();
       if(historyAgent.getRemainingTime()>remainingTime) remainingTime = historyAgent.getRemainingTime();
    	}
    	return remainingTime;
    }

    /**
     * Resolved once from the "index.root.directory" setting and the context configuration URL,
     * then cached until deactivate(). An IOException while canonicalizing the path affects only
     * the log line, not the returned value.
     */
    public String getIndexRootDirectory() {
        if (indexRootDirectory == null) {
        	String indexRoot = getStringConfigProperty("index.root.directory");
            indexRootDirectory = IndexLocationUtil.getIndexRootDirectory(((IProvisionService) getService(IProvisionService.class)).getContextConfigurationUrl(), indexRoot, getLog());
            try {
                getLog().info(NLS.bind(Messages.getServerString("IndexingService.IndexRootDirectory"), new File(indexRootDirectory).getCanonicalPath(), new Object[0])); //$NON-NLS-1$
            } catch (IOException e) {
            }
        }
        return indexRootDirectory;
    }

    public IInternalContentService getInternalContentService() {
        return internalContentService;
    }
    
    public long getLastReceivedChangeEventTime() {
        return lastReceivedChangeEventTime;
    }
    
    
    /**
     * Scope 1 selects the text agent and scope 2 the relational agent; any other scope returns
     * null. initialize() runs first so the private slots are filled. Creation happens under
     * agentLock so two callers cannot build two agents for the same key. A null key, or a consumer
     * the OAuth service reports as private, gets the shared private agent.
     * IllegalArgumentException from the OAuth lookups returns null and caches nothing, and
     * TeamRepositoryException is logged and also returns null.
     */
    public LiveIndexAgent getLiveIndexAgent(int indexScope, String consumerKey) {
    	initialize();
    	LiveIndexAgent indexAgent;
    	
    	synchronized (agentLock) {
	    	switch (indexScope) {
	    		case 1: // text indexing
	    			/*
	    			 * Multi indexing disabled = single agent shared by every application
	    			 */
	    			if(!ENABLE_MULTI_INDEXING) {
	    				// With multi-indexing off, the consumer key is ignored and nothing is
	    				// cached.
	    				return indexAgents[PRIVATE_TEXT_AGENT];
	    			}
	    			
	    			indexAgent = consumerKeysToTextAgents.get(consumerKey);
	    			if (indexAgent == null) {
	    				try {
	    					if (consumerKey != null) {
	    						if(oAuthProviderService.isConsumerPrivate(consumerKey)) {
	    							indexAgent = indexAgents[PRIVATE_TEXT_AGENT];
	    						} else {
		    						String indexingName = oAuthProviderService.getConsumerName(consumerKey);
		    						String consumerIndexRoot = getConsumerIndexRoot(consumerKey);
		    						indexAgent = new TextIndexAgent(this, this
		    								.getPersistTimestampEvery(), indexingName, consumerIndexRoot, isMigrationInProgress(consumerKey), consumerKey);
		    						// A new agent starts processing right away unless indexing is
		    						// suspended, which matches the state of the existing agents.
		    						if(!isSuspended()) {
		    							indexAgent.resume(true);
		    						}
		    						int current_length = indexAgents.length;
		    						// Java evaluates the arguments left to right, so the source is
		    						// the old array and the destination is the new, longer array
		    						// that was just assigned to the field. Example: a length of 2
		    						// becomes 3, and the new agent goes into index 2.
		    						System.arraycopy(indexAgents, 0, indexAgents = new LiveIndexAgent[current_length + 1], 0, current_length);
		    						indexAgents[current_length] = indexAgent;
	    						}
	    						// The private mapping is cached too, so later lookups for this key
	    						// skip the OAuth calls.
	    						consumerKeysToTextAgents.put(consumerKey, indexAgent);
	    					} else {
	    						indexAgent = indexAgents[PRIVATE_TEXT_AGENT];
	    					}
	    				} catch (IllegalArgumentException e) {
	    					return null;
	    				} catch (TeamRepositoryException t) {
	    					getLog().error("", t);
	    					return null;
	    				}
	    			}
	    			return indexAgent;
	    			
				case 2: // relational indexing
	
	    			// Same rules as the text branch, applied to the relational map and
	    			// PRIVATE_TRIPLE_AGENT.
	    			if (!ENABLE_MULTI_INDEXING) {
	    				return indexAgents[PRIVATE_TRIPLE_AGENT];
	    			}
	    			indexAgent = consumerKeysToTripleAgents.get(consumerKey);
	    			if (indexAgent == null) {
	    				try {
	    					if (consumerKey != null) {
	    						if (oAuthProviderService.isConsumerPrivate(consumerKey)) {
	    							indexAgent = indexAgents[PRIVATE_TRIPLE_AGENT];
	    						} else {
		    						String indexingName = oAuthProviderService
		    								.getConsumerName(consumerKey);
		    						String consumerIndexRoot = getConsumerIndexRoot(consumerKey);
		    						indexAgent = new TripleIndexAgent(this, this
		    								.getPersistTimestampEvery(), indexingName, consumerIndexRoot, isMigrationInProgress(consumerKey), consumerKey);
		    						if(!isSuspended()) {
		    							indexAgent.resume(true);
		    						}
		    						int current_length = indexAgents.length;
		    						System.arraycopy(indexAgents, 0, indexAgents = new LiveIndexAgent[current_length + 1], 0, current_length);
		    						indexAgents[current_length] = indexAgent;
	    						}
	    						consumerKeysToTripleAgents.put(consumerKey, indexAgent);
	    					} else {
	    						indexAgent = indexAgents[PRIVATE_TRIPLE_AGENT];
	    					}
	    				} catch (IllegalArgumentException e) {
	    					return null;
	    				} catch (TeamRepositoryException t) {
	    					getLog().error("", t);
	    					return null;
	    				}
	    			}
	    			return indexAgent;
	    	}
	    	// Reached only for a scope other than 1 or 2.
	    	return null;
    	}
    }

    /**
     * Returns the cached id unless renew is set. Renewing deletes the file so that getNodeId()
     * writes a new UUID. Any failure is logged, and the previous cached value, which may be null,
     * is returned.
     */
    public String getLocalNodeId(boolean renew) {
        if (nodeId != null && !renew) {
            return nodeId;
        }
        try {
            File nodeIdFile = getNodeIdFile();
            if (nodeIdFile.exists() && renew) {
                nodeIdFile.delete();
            }
            nodeId = getNodeId(nodeIdFile);
        } catch (Exception e) {
            String message = Messages.getServerString("IndexingService.ErrorLocalNodeId"); //$NON-NLS-1$
            getLog().error(message, e);
        }
        return nodeId;
    }

    /**
     * Locks on the interned absolute path so threads in this JVM working on the same file take
     * turns. A missing file is created with a new UUID; an existing one is read completely as
     * UTF-8, with no trimming. Both paths also store the id in the nodeId field, and an
     * IOException is logged and rethrown after the stream is closed.
     */
    private String getNodeId(File nodeIdFile) throws IOException {
        synchronized (nodeIdFile.getAbsoluteFile().toString().intern()) {
            if (!nodeIdFile.exists()) {
                FileOutputStream output = null;
                try {
                    nodeIdFile.createNewFile();
                    nodeId = UUID.generate().toString();
                    output = new FileOutputStream(nodeIdFile);
                    output.write(nodeId.toString().getBytes("UTF-8")); //$NON-NLS-1$
                } catch (IOException e) {
                    String message = Messages.getServerString("IndexingService.ErrorWritingNodeId"); //$NON-NLS-1$
                    message = NLS.bind(message, nodeIdFile.getAbsoluteFile(), new Object[0]);
                    getLog().error(message, e);
                    throw e;
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            } else if (nodeIdFile.exists()) {
                InputStream input = null;
                try {
                    // The file is read through its URL connection in 512-byte chunks until end of
                    // stream, so the id is exactly the file's bytes, including any trailing
                    // newline.
                    input = nodeIdFile.toURL().openConnection().getInputStream();

                    byte[] tempArray = new byte[512];
                    ByteArrayOutputStream byteArraOutput = new ByteArrayOutputStream();
                    int readLength = 0;
                    while ((readLength = input.read(tempArray)) != -1) {
                        byteArraOutput.write(tempArray, 0, readLength);
                    }
                    nodeId = byteArraOutput.toString("UTF-8"); //$NON-NLS-1$
                } catch (IOException e) {
                    String message = Messages.getServerString("IndexingService.ErrorReadingNodeId"); //$NON-NLS-1$
                    message = NLS.bind(message, nodeIdFile.getAbsoluteFile(), new Object[0]);
                    getLog().error(message, e);
                    throw e;
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }
        }
        return nodeId;
    }

    /**
     * Any lookup failure is wrapped in TeamRepositoryException. When the context directory is
     * unknown, the path becomes relative to the working directory; with "/" as the separator the
     * result is ".//clusterNodeId".
     */
    private File getNodeIdFile() throws TeamRepositoryException {
        try {
            String contextConfURI = IndexLocationUtil.getUnencodedContextURLString(((IProvisionService) getService(IProvisionService.class)).getContextConfigurationUrl(), getLog());

            if (contextConfURI == null) {
                contextConfURI = "." + File.separator;
            }
            String fileName = contextConfURI + File.separator + NODEID_FILE;
            File nodeIdFile = new File(fileName);
            return nodeIdFile;
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Returns the configured value in milliseconds, or 60000 when the property is unset.
     */
    private long getPersistTimestampEvery() {
        Long persistTimestampEveryLong = getLongConfigProperty(CONFIG_PROPERTY_PERSIST_TIMESTAMP_EVERY);
        long persistTimestampEvery = persistTimestampEveryLong == null ? 60000L : persistTimestampEveryLong.longValue();
        return persistTimestampEvery;
    }

    /**
     * Used as the thread-name prefix in suspend() and resume(). Example: a context root "/jts/"
     * gives "jts.", and an empty qualification gives just ".".
     */
    public String getProcessQualification() {
        StringBuilder result = getRepositoryQualificationBuilder();
        result.append('.');
        return result.toString();
    }

    /**
     * After initialize(), the URL captured then is returned until deactivate() clears it; before
     * that, the superclass value is used.
     */
    @Override
	public String getPublicRepositoryURL() {

        if (repositoryURL == null)
            return super.getPublicRepositoryURL();
        return repositoryURL;

    }

    public int getRDFLiteralMaxLength() {
        return this.rdfLiteralMaxLength;
    }

    public String getRepositoryContextRoot() {

        try {
            return new URI(getPublicRepositoryURL()).getPath();
        } catch (URISyntaxException e) {
            getLog().warn(NLS.bind(Messages.getServerString("IndexingService.InvalidRepositoryURL"), getPublicRepositoryURL(), new Object[0]),e); //$NON-NLS-1$
            return "/"; //$NON-NLS-1$
        }

    }

    /**
     * A context root shorter than 3 characters (for example "/" or "") is replaced by the context
     * configuration URL, and length is updated inside the condition. If that value is also missing
     * or empty, an empty builder is returned. One leading and one trailing slash are removed only
     * when both are present: "/jts/" gives "jts", but "/jts" is appended unchanged.
     */
    public StringBuilder getRepositoryQualificationBuilder() {

        String contextRoot = getRepositoryContextRoot();
        StringBuilder result = new StringBuilder();
        int length = contextRoot.length();
        if (length < 3) {
            String contextPath = ((IProvisionService) getService(IProvisionService.class)).getContextConfigurationUrl();
            if (contextPath != null && (length = contextPath.length()) > 0) {
                contextRoot = contextPath;
            } else {
                return result;
            }
        }
        if (contextRoot.charAt(0) == '/' && contextRoot.charAt(length - 1) == '/') {
            result.append(contextRoot, 1, length - 1);
        } else {
            result.append(contextRoot);
        }
        return result;

    }

    /**
     * Each agent is checked, or its history agent when checkHistory is set, and the method returns
     * false at the first one that has not reached the timestamp. With every agent caught up it
     * returns true.
     */
    public boolean hasProcessedAllChangeEventsUpUntil(int indexScope, long timestamp, boolean checkHistory) {
        initialize();
        for (int i = 0, l = indexAgents.length; i < l; i++) {
            LiveIndexAgent iAgent = indexAgents[i];
            AbstractIndexAgent agent = checkHistory ? iAgent.getHistoryAgent() : iAgent;
            	if (!agent.hasProcessedAllChangeEventsUpUntil(timestamp)) return false;
        }
        return true;
    }

    /**
     * Double-checked setup: a cheap flag test, then initLock, then the flag again. The agent work
     * is done under indexingLock so it cannot overlap reindex, suspend or resume. After the agents
     * are ready, the node id is checked for duplicates in the cluster. initialized is set only at
     * the end, even if cluster registration failed.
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

                        long persistTimestampEvery = getPersistTimestampEvery();

                        String consumerIndexRoot = getConsumerIndexRoot("internal");

                        // A private agent that already exists keeps its index and only has its
                        // pending work dropped.
                        if (indexAgents[PRIVATE_TRIPLE_AGENT] == null) {
                            indexAgents[PRIVATE_TRIPLE_AGENT] = new TripleIndexAgent(this,
                                persistTimestampEvery,
                                "internal", //$NON-NLS-1$
                                consumerIndexRoot,
                                false,
                    			"internal_agent");
                        } else {
                        	indexAgents[PRIVATE_TRIPLE_AGENT].deleteAllPending();
                        }

                        if (indexAgents[PRIVATE_TEXT_AGENT] == null) {
                            indexAgents[PRIVATE_TEXT_AGENT] = new TextIndexAgent(this,
                                persistTimestampEvery,
                                "internal", //$NON-NLS-1$
                                consumerIndexRoot,
                                false,
                    			"internal_agent");
                        } else {
                        	indexAgents[PRIVATE_TEXT_AGENT].deleteAllPending();
                        }

						/*
						 * Do not start indexing during a migration
						 */
						suspended |= ((IInternalAsynchronousTaskSchedulerService) this.getService(IInternalAsynchronousTaskSchedulerService.class)).schedulerMigrationModeEnabled();
                        
						if (!suspended) {
                            for (int i = 0, l = indexAgents.length; i < l; i++) {
                            	// Every slot, including consumer agents already appended, is
                            	// resumed here; slots 0 and 1 are non-null by this point.
                            	indexAgents[i].resume(true);
                           }
                        }
                    }

                    String nodeString = getLocalNodeId(false);
                    if (nodeString != null) {
                        try {
                            IIndexingProgressService progressService = (IIndexingProgressService) this.getService(IIndexingProgressService.class);
                            // Before this node is initialized, sendProgressIntoTheGrid() sends
                            // nothing, so a fresh progress report under this id must come from
                            // another node.
                            if (progressService.isDuplicatedNode(nodeString)) {
                                progressService.sendProgressRequest();
                                long requestTimeStamp = progressService.getLastProgressRequestTimeStamp();

                                long start = System.currentTimeMillis();

                                // Polls every 250 ms until a report newer than the request
                                // arrives, or until 20000 ms have passed.
                                while (progressService.getProgressInfoTimestamp(nodeString) < requestTimeStamp) {
                                    Thread.sleep(250);
                                    if (System.currentTimeMillis() - start > PROGESS_EXPIRATION) {
                                        break;
                                    }
                                }
                                // A reply means another live node uses this id, so a new one is
                                // generated; with no reply, this node claims the id as a member.
                                if (progressService.getProgressInfoTimestamp(nodeString) >= requestTimeStamp) {
                                    getLocalNodeId(true);
                                } else {
                                    progressService.updateMemberNodeId(nodeString);
                                }
                            }
                        } catch (Exception e) {
                            getLog().error(Messages.getServerString("IndexingService.RegistrationError"), e); //$NON-NLS-1$
                        }
                    }
                    initialized = true;
                    return;
                }

            }
        }

    }

    /**
     * Every slot and its history agent are dereferenced, so callers check initialized first.
     */
    private boolean isAborted() {
        for (int i = 0, l = indexAgents.length; i < l; i++) {
            if (indexAgents[i].isAborted() || indexAgents[i].getHistoryAgent().isAborted()) return true;
        }
        return false;
    }

    /**
     * Returns false outside a cluster. Otherwise host names are resolved, so "localhost" and a
     * fully qualified name that point to the same address match. Ports are compared as written, so
     * a URL without a port (-1) does not match one that spells out the default port. A failed
     * lookup throws UnknownHostException, which is an IOException.
     */
    private boolean isClusterRequest(HttpServletRequest request) throws IOException {

        if (!((IDistributedOperationService) getService(IDistributedOperationService.class)).isInCluster()) return false;
        URL requestURL = new URL(request.getRequestURL().toString());
        URL publicRepoURL = new URL(getPublicRepositoryURL());
        // Host names may differ (localhost or fully qualified domain name),
        // so the resolved addresses are compared
        String requestHost = requestURL.getHost();
        int requestPort = requestURL.getPort();
        String publicRepoHost = publicRepoURL.getHost();
        int publicRepoPort = publicRepoURL.getPort();

        if (InetAddress.getByName(requestHost).equals(InetAddress.getByName(publicRepoHost)) && requestPort == publicRepoPort)
            return true;
        return false;
    }

    /**
     * A null id is never local. The exists() check comes first, so getNodeId() only reads the file
     * here, but reading it also overwrites the cached nodeId field.
     */
    public boolean isLocalNodeId(String id) throws IOException, TeamRepositoryException {
        if (id == null) {
            return false;
        }
        File nodeIdFile = getNodeIdFile();
        if (nodeIdFile.exists() && id.equals(getNodeId(nodeIdFile))) {
            return true;
        }
        return false;
    }
    
    /**
     * Only state values 1 and 2 count as in progress; null and every other value return false.
     */
    private boolean isMigrationInProgress(MigrationState migrationState) {
    	if(migrationState == null) return false;
    	switch(migrationState.getValue()) {
    		case 1:
    		case 2:
    		   return true;
    		case 3:
    		case 4:
    		case 6:
    			return false;
    		case 5:
    			return false;
    		default:
    		  return false;
    	}
    }
    
    /**
     * Looks up the consumer's migration status by name and maps it with the method above; lookup
     * failures propagate as TeamRepositoryException.
     */
    private boolean isMigrationInProgress(String consumerKey) throws TeamRepositoryException {
    	String migrationState = ((IMigrationProgressService) getService(IMigrationProgressService.class)).getMigrationStatus(consumerKey).getState();
        return isMigrationInProgress(MigrationState.getByName(migrationState));
   }

    /**
     * Scope 0 with no key checks every agent in the array. Scope 0 with a key checks that
     * consumer's relational agent, then its text agent. Any other scope checks one agent. Because
     * getLiveIndexAgent is used, asking about an unknown non-private key can create its agents as
     * a side effect.
     */
    public boolean isRecovering(int scope, String consumerKey) {
    	// scope 0: all scopes
    	if(scope == 0) {
    		if(consumerKey == null) {
                for (int i = 0, l = indexAgents.length; i < l; i++) {
                	if(indexAgents[i].isRecoveringIndex()) return true;
                }
                return false;
    		} else {
    			AbstractIndexAgent agent = this.getLiveIndexAgent(2, consumerKey);
    			if(agent != null && agent.isRecoveringIndex()) {
    				return true;
    			}
    			agent = this.getLiveIndexAgent(1, consumerKey);
    			if(agent != null && agent.isRecoveringIndex()) {
    				return true;
    			}
    			return false;
    			
    		}
    	} else {
			AbstractIndexAgent agent = this.getLiveIndexAgent( scope, consumerKey);  
			if(agent != null && agent.isRecoveringIndex()) {
				return true;
			}
			return false;
    	}
    }

    /**
     * changingStatus is true while resume() or suspend() is running, and suspended is still false
     * during a resume, so together they identify a resume in flight.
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
     * A suspend in flight is changingStatus while suspended is still false.
     */
    public boolean isSuspending() {
        if (changingStatus && !suspended) {
            return true;
        }
        return false;
    }

    public void notify(ResourceChangeEvent event) {

    }

    public void notifyBaseline(int eventKind, String baselineResourceURI, long timestamp) {

    }

	/**
	 * An empty URI returns the status report and "feeds" returns the Atom feed; any other URI gets
	 * 400. A JfsHttpException is sent with its own status, and anything else is logged and sent as
	 * 500.
	 */
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {
            HttpResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
            if ("".equals(uri)) { //$NON-NLS-1$
                initialize();
                requestIndexingStatus(request, response);
            } else if ("feeds".equals(uri)) { //$NON-NLS-1$
                initialize();
                requestIndexingFeeds(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.InvalidRequestURL1"), uri, new Object[0])); //$NON-NLS-1$
            }
        } catch (JfsHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
        } catch (Exception e) {
            getLog().error("", e); //$NON-NLS-1$
            response.sendError(500, e.getMessage());
        }

    }

	/**
	 * Sends only a Last-Modified header set to the server's current time, with an empty body;
	 * initialize() runs first so a HEAD also starts indexing.
	 */
	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {
            HttpResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
            initialize();
            Http.setLastModified(response, new Date(((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis()));
            PrintStream printStream = new PrintStream(response.getOutputStream());
            printStream.flush();
            printStream.close();
        } catch (JfsHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
        } catch (Exception e) {
            getLog().error("", e); //$NON-NLS-1$
            response.sendError(500, e.getMessage());
        }
     
    }

	/**
	 * Checks run in order: public URL set, admin permission (403 with code 10004), write license,
	 * query parameters, content type, current consumer, request body, scope permissions.
	 * action=suspend or action=resume is handled and returns. Any other action value falls through
	 * to a normal reindex. Parameters without an action must include "all", which turns on a full
	 * reindex; otherwise the response is 400.
	 */
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {

            HttpResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));

			if (!adminPermissionGranted()) {
				response.setHeader("X-Extended-Error-Code", "10004");
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
            
             // throws a LicenseNotGrantedException if no write license is granted
            ((ILicenseService) getService(ILicenseService.class)).assertLicense("com.ibm.team.jfs.write"); //$NON-NLS-1$

            boolean reindexAll = false;
            
            if (!request.getParameterMap().isEmpty()) {
                
                String action = request.getParameter("action"); //$NON-NLS-1$
                
                if (action!=null) {
                    
                    try {
                        
                        if (action.equals("suspend")) { //$NON-NLS-1$
                            if (isClusterRequest(request)) {
                                throw new HttpNotFoundException(Messages.getClientString("IndexingService.CannotSuspendAnEntireCluster")); //$NON-NLS-1$
                            }
                            suspend();
                            Http.setLastModified(response, new Date());
                            response.setStatus(200);
                            return;
                        }
                       
                        if (action.equals("resume")) { //$NON-NLS-1$
                            if (isClusterRequest(request)) {
                                throw new HttpNotFoundException(Messages.getClientString("IndexingService.CannotResumeAnEntireCluster")); //$NON-NLS-1$
                            }
                            resume();
                            Http.setLastModified(response, new Date());
                            response.setStatus(200);
                            return;
                        }
                        
                    } catch (JfsHttpException e) {
                        response.sendError(e.getStatusCode(), e.getMessage());
                        return;
                    }
                    
                } else {
                    String all = request.getParameter("all"); //$NON-NLS-1$
                    if (all == null) {
                        ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, null);
                        return;
                    }

                    reindexAll = true;
                }
            }
            
            String contentType = request.getContentType();
            // Concatenating with "" turns a missing content type into the string "null", so the
            // validator never receives null.
            if (!ContentTypes.validateContentType("" + contentType)) { //$NON-NLS-1$
                ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.InvalidContentTypeForReindexRequest"), contentType, new Object[0])); //$NON-NLS-1$
                return;
            }
            if (!ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_RDF_XML)) {
                ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, NLS.bind(Messages.getClientString("IndexingService.UnsupportedContentTypeForReindexRequest"), contentType, new Object[0])); //$NON-NLS-1$
                return;
            }

            // Requests made outside any OAuth consumer context are refused with 403.
            if (oAuthProviderService.getCurrentConsumer() == null) {
                response.sendError(403, null);
                return;
            }
            
            initialize();
            ReindexRequest reindexRequest = new ReindexRequest(request.getInputStream(), Http.getCharacterEncoding(request), context);
            getLog().debug( "Invoking the reindex operation: " + reindexRequest ); //$NON-NLS-1$

            String[] storageAreas = reindexRequest.getStorageAreaScope();
            String[] baselines = reindexRequest.getBaselineScope();
            // Mixing storage areas and baselines is rejected; the IllegalArgumentException handler
            // below turns this into a 400.
            if (baselines != null && storageAreas != null) {
                throw new IllegalArgumentException(Messages.getClientString("IndexingService.CannotMixStorareAreasAndBaselines")); //$NON-NLS-1$
            }
            
            try {
                scopePermissionGranted(storageAreas);
                scopePermissionGranted(baselines);
            } catch (PermissionDeniedException e) {
                response.sendError(403, e.getMessage());
                return;
            }

            long timestamp;
            // Access is switched on for this thread only while the reindex runs; the previous
            // value is restored in finally even if reindex throws.
            Boolean oldValue = ItemWriteAccessController.setCurrentThreadAllowedAccess();
            try {
                timestamp = reindex(reindexRequest.getIndexScope(), storageAreas, baselines, reindexRequest, reindexAll);
            } finally {
            	ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldValue);
            }
            response.setContentType(ContentTypes.CT_APP_XML);
            // 202 reports that the request was stored and announced; the Last-Modified header
            // carries the stored request's modified time.
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            Http.setLastModified(response, new Date(timestamp));
            return;
            
       } catch (LicenseNotGrantedException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (JfsHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
        } catch (IllegalArgumentException e) {
            // A zero-length body is logged as an empty request, and anything else as unreadable;
            // both get a 400.
            if (request.getContentLength() == 0) {
                getLog().debug(Messages.getServerString("IndexingService.EmptyReindexingRequest"), e); //$NON-NLS-1$
            } else {
                getLog().debug(Messages.getServerString("IndexingService.UnableTeReadReindexingRequest"), e); //$NON-NLS-1$
            }
            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, Integer.valueOf(HttpServletResponse.SC_BAD_REQUEST));
        } catch (Exception e) {
            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, Integer.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        }

    }

    /**
     * Unless reindexCluster is set, the request is tied to this node's id, which is read from the
     * id file if not yet cached. A null storageAreas array means no storage-area scope.
     */
    public long reindex(int indexScope, boolean reindexCluster, String[] storageAreas) throws TeamRepositoryException, IOException {
        initialize();

        ReindexRequest reindexRequest = new ReindexRequest(context);
        reindexRequest.setIndexScope(indexScope);
        if (!reindexCluster) {
            if (nodeId == null) {
                nodeId = getNodeId(getNodeIdFile());
            }
            reindexRequest.setClusterNode(nodeId);
        }

        reindexRequest.setStorageAreaScope(storageAreas == null ? null : Arrays.asList(storageAreas));
        return reindex(indexScope, storageAreas, null, reindexRequest, false);

    }

    /**
     * Passes reindexAll=true, so reindex() also resets history agents and saves the ALL_BASELINES
     * marker request.
     */
    public long reindexComplete(int indexScope, boolean reindexCluster) throws TeamRepositoryException, IOException {
        initialize();

        ReindexRequest reindexRequest = new ReindexRequest(context);
        reindexRequest.setIndexScope(indexScope);
        if (!reindexCluster) {
            if (nodeId == null) {
                nodeId = getNodeId(getNodeIdFile());
            }
            reindexRequest.setClusterNode(nodeId);
        }
        return reindex(indexScope, null, null, reindexRequest, true);

    }

    private void prepareAgentForReindex (String consumerKey, int combinedScope, boolean history ) {
    	prepareAgentForReindex(consumerKey, combinedScope, history, false);
    }
    
    /**
     * combinedScope is a bit mask: bit 2 selects relational and bit 1 selects text. For example, 3
     * prepares the relational agent first and then the text agent.
     */
    private void prepareAgentForReindex (String consumerKey, int combinedScope, boolean history, boolean disableAgent ) {
    	// bit 2: relational indexing, bit 1: text indexing
    	if ((combinedScope & 2) != 0) {
    		prepareAgentForReindex_(consumerKey, 2, history, disableAgent );
    	}
    	if ((combinedScope & 1) != 0) {
    		prepareAgentForReindex_(consumerKey, 1, history, disableAgent );
    	}
    }
    
    /**
     * Does nothing when no agent can be obtained for the key. An agent that cannot connect is
     * rebuilt by prepare, connect, initialize, then restart. Pending work is always dropped.
     * Unless disableAgent is set, the last processed timestamp is reset to 0 and the agent is
     * enabled.
     */
    private void prepareAgentForReindex_(String consumerKey, int indexScope, boolean history, boolean disableAgent ) {
    	AbstractIndexAgent agent = this.getLiveIndexAgent(indexScope, consumerKey);
    	if(agent == null) return;
    	if(history) {
    		agent = ((LiveIndexAgent) agent).getHistoryAgent();
    	}
		if (agent.cannotConnect()) {
			/* Reset the agent in case the index was deleted 
			 */
			agent.prepareReindex();
			agent.connect();
			agent.initialize();
			agent.restart(true);
		}
		agent.deleteAllPending();
		if (!disableAgent) {
			agent.setLastProcessedTimestamp(0, null);
			agent.enable();
		}
    	
    }

    /**
     * Under indexingLock, gathers the consumer keys to notify, prepares the matching agents, saves
     * the request and records one change per key. If the request is tied to another cluster node,
     * no local agent is touched and the key set can stay empty, so the request is saved but
     * nothing is recorded. When reindexAll is set, the storage-area branch runs even if baselines
     * are given.
     */
    private long reindex(int indexScope, String[] storageAreas, String[] baselines, ReindexRequest reindexRequest, boolean reindexAll) throws TeamRepositoryException,
            IOException {
        synchronized (indexingLock) {
            boolean affectAnotherNode = false;
            String requestNodeId = reindexRequest.getClusterNode();
            if (requestNodeId != null) {
                // Reading the id file here also refreshes the cached nodeId.
                affectAnotherNode = !isLocalNodeId(requestNodeId);
            }
            HashSet<String> keysList = new HashSet<String>();
            IResource requestResource = null;
            if (baselines == null || reindexAll) {
                if (!affectAnotherNode) {
                    if (storageAreas != null) {
                        for (String storageArea : storageAreas) {
                            IResource resource = context.getResource(storageArea);
                            // URIs that resolve to no resource are skipped rather than rejected.
                            if (resource != null) {
                                String consumerKey = context.getConsumerKey(resource);
                                keysList.add(consumerKey); 
                            }
                        }
                    } else  {
                        String currentConsumer =  oAuthProviderService.getCurrentConsumer();
                        // With no current consumer, every registered consumer key is reset; with a
                        // current consumer, only that consumer's agents are reset.
                        if(currentConsumer == null) {
                    		IDataQuery q = Queries.getAllAuthKeysQuery();
                    		IDataQueryResult result;
                    		IServerQueryService queryService = (IServerQueryService) this.getService(IServerQueryService.class);
                    		result = queryService.queryData(q, IServerQueryService.EMPTY_PARAMETERS);
                    		try {		
                    			while (result.hasNext()) {
                    				String consumerKey = result.nextDataRow().getString(0);
                                    keysList.add(consumerKey);
                                    this.prepareAgentForReindex(consumerKey, indexScope, false);
                                    if(reindexAll) {
                                    	this.prepareAgentForReindex(consumerKey, indexScope, true);
                                    } else {
                                  	  // For a partial reindex, history agents are only disabled
                                  	  // (pending work dropped, timestamp left as is, not enabled),
                                  	  // and only when the repository URL starts with the local
                                  	  // prefix.
                                  	  if(this.isLocalRequest()) {
                                        //Disable agent in case the internal agent did not started yet
                                        this.prepareAgentForReindex(consumerKey, indexScope, true, true);
                                  	  }                                    		
                                    }
                    			}
                                // Matches the consumer key that initialize() gives the private
                                // agents, so they are notified too.
                                keysList.add("internal_agent");
                    		} finally {
                    			result.close();
                            }
                        } else {
                        	keysList.add(currentConsumer);
                            this.prepareAgentForReindex(currentConsumer, indexScope, false);
                            if(reindexAll) {
                            	this.prepareAgentForReindex(currentConsumer, indexScope, true);
                            } else {
                            	if(this.isLocalRequest()) {
                                    //Disable agent in case the internal agent did not started yet                          		  
                            	    this.prepareAgentForReindex(currentConsumer, indexScope, true, true);
                            	}                            	
                            }
                        }
                    }
                }
            } else {
                for (String baseline : baselines) {
                    IResource resource = context.getResource(baseline);
                    if (resource != null) {
                        String consumerKey = context.getConsumerKey(resource);  
                        keysList.add(consumerKey); 
                    }
                }
            }
            // The request is always saved once. For a full reindex, a second copy carrying the
            // ALL_BASELINES marker is saved, and that copy is the one announced and whose time is
            // returned.
            requestResource = saveReindexRequest(reindexRequest);
            IPollingService pollingService = (IPollingService) this.getService(IPollingService.class);
            if(reindexAll) {
            	List<String> baselineUris = new ArrayList<String>();
            	baselineUris.add(ALL_BASELINES);
            	reindexRequest.setBaselineScope(baselineUris);
            	requestResource = saveReindexRequest(reindexRequest);            
         	
            } 
            for (String key : keysList) {
               pollingService.recordChange(requestResource, key);
            }
            return requestResource.modified().getTime();
        }

    }

    /**
     * baselines must not be null, because Arrays.asList would throw. The baseline scope is stored
     * on the request and also passed to reindex(), which picks the baseline branch since
     * reindexAll is false.
     */
    public long reindexBaselines(int indexScope, boolean reindexCluster, String[] baselines) throws TeamRepositoryException, IOException {

        initialize();

        ReindexRequest reindexRequest = new ReindexRequest(context);
        reindexRequest.setIndexScope(indexScope);
        reindexRequest.setBaselineScope(Arrays.asList(baselines));
        if (!reindexCluster) {
            if (nodeId == null) {
                nodeId = getNodeId(getNodeIdFile());
            }
            reindexRequest.setClusterNode(nodeId);
        }

        return reindex(indexScope, null, baselines, reindexRequest, false);

    }

    /**
     * Finds the oldest last-processed time among the relevant history agents: all of them, or the
     * current consumer's two. It then lists the baselines and reindex requests modified since then
     * that are still pending. Baselines print as creating or deleting, and reindex requests print
     * their baseline URIs. A bad consumer raises HttpBadRequestException; any other failure is
     * logged and rendering stops silently.
     */
    public void renderBaselineProgress(PrintStream printStream) throws HttpBadRequestException {
        initialize();
        try {
            IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
            IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

            final String currentConsumer = oAuthProviderService.getCurrentConsumer();
            long minProcessed;
            if(currentConsumer == null) {
            	// Slot 0 seeds the minimum; initialize() above guarantees it is filled.
            	minProcessed =  indexAgents[0].getHistoryAgent().lastProcessedTimestamp();
                for (int i = 1, l = indexAgents.length; i < l; i++) {
                	long lastProcessedTimestamp = indexAgents[i].getHistoryAgent().lastProcessedTimestamp();
                	if(lastProcessedTimestamp < minProcessed) {
                		minProcessed = lastProcessedTimestamp;
                	}
                }
            } else {
            	LiveIndexAgent a1 = this.getLiveIndexAgent(2, currentConsumer);
            	if(a1 == null) {
                    throw new HttpBadRequestException( NLS.bind( Messages.getClientString( "IndexingService.ConsumerDoesntExist" ), //$NON-NLS-1$
                            currentConsumer, new Object[0] ));
            	}
             	long t1 =  a1.getHistoryAgent().lastProcessedTimestamp();
            	a1 = this.getLiveIndexAgent(1, currentConsumer);
            	if(a1 == null) {
                    throw new HttpBadRequestException( NLS.bind( Messages.getClientString( "IndexingService.ConsumerDoesntExist" ), //$NON-NLS-1$
                            currentConsumer, new Object[0] ));
            	}
            	long t2 =  a1.getHistoryAgent().lastProcessedTimestamp();
            	minProcessed = Math.min(t1, t2);
            }
            IItemQuery pendingBaselinesQuery = Queries.getAllJFSBaselinesOrReindexRequestsModifiedSince();
            IItemQueryResult result = queryService.queryItems(pendingBaselinesQuery, new Object[] {new Timestamp(minProcessed)});
            try {
                for (; result.hasNext();) {
                    IItemHandle handle = result.nextHandle();
                    IResource resource = (IResource) repositoryItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    if (resource != null) {
                        String uri = resource.getUri();
                        long modified = resource.modified().getTime();
        				// Skipping items already processed by both agents is tested for every item
        				// when there is no consumer. For a consumer, it is tested only for items
        				// whose modified time equals that consumer's minimum.
        				if(currentConsumer == null || modified == minProcessed) {
                            String revisionURI = HttpResourceUtil.getRevisionURI(resource);
                            String consumerKey = context.getConsumerKey(resource);
                            LiveIndexAgent indexAgent = this.getLiveIndexAgent(2, consumerKey);
                            if (indexAgent == null || indexAgent.getHistoryAgent().alreadyProcessed(modified, revisionURI)) {
                                indexAgent = this.getLiveIndexAgent(1, consumerKey);
                                if (indexAgent == null || indexAgent.getHistoryAgent().alreadyProcessed(modified, revisionURI)) {
                                    // already processed by both agents
                                    continue;
                                }
                            }
        				}
                    	// Items under "baselines/" are baselines; every other item returned by the
                    	// query is treated as a stored reindex request.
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
                            // at this point we have a reindex request
                            InputStream inputStream = context.contentAsInputStream(resource);
                            try {
                                ReindexRequest reindexRequest = new ReindexRequest(inputStream, "UTF-8", context); //$NON-NLS-1$
                                String requestNodeId = reindexRequest.getClusterNode();
                                // A request tied to another node ends rendering altogether, so any
                                // later items are not printed either.
                                if (requestNodeId != null && !isLocalNodeId(requestNodeId)) {
                                    // request for another cluster node: stop rendering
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
     * The footer is written and the stream closed in finally, so the client gets a well-formed
     * feed even when rendering the body fails.
     */
    private void requestIndexingFeeds(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
        Http.setContentTypeAndCharset(response, ContentTypes.CT_APP_ATOM_FEED, "UTF-8"); //$NON-NLS-1$
        ServletOutputStream output = response.getOutputStream();

        try {
            Date now = new Date(((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis());
            Atom.buildFeedHeader(output, UUID.generate().toString(), "JFS Indexing Feeds", now, request.getRequestURI()); //$NON-NLS-1$
            renderIndexingFeeds(output);
        } finally {
            Atom.buildFeedFooter(output);
            output.close();
        }
    }

    /**
     * The report is built in cached content first, so Last-Modified can be set before the body is
     * streamed, since servlet headers must be set before the response is committed. For a cluster
     * request it collects the other nodes' reports; if none arrives, or the request is not a
     * cluster request, local agents are rendered instead. The cached content is expired after
     * copying.
     */
    private void requestIndexingStatus(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {

        ICachedContentService cachedContentService = (ICachedContentService) getService(ICachedContentService.class);
        CachedContent cachedContent = cachedContentService.createCachedContent(-1L);
        PrintStream printStream = new PrintStream(cachedContent.getOutputStream());

        response.setContentType(ContentTypes.CT_APP_RDF_XML);
        printStream.append(REPORT_PREAMBLE);

        boolean emptyStatus = true;
        long start = System.currentTimeMillis();
        if (isClusterRequest(request)) {

            IIndexingProgressService progressService = (IIndexingProgressService) this.getService(IIndexingProgressService.class);
            long requestTimeStamp = progressService.getLastProgressRequestTimeStamp();
            // -1 means no request is pending, so one is sent; otherwise the request already
            // pending is reused.
            if (requestTimeStamp == -1L) {
                progressService.sendProgressRequest();
            }
            String[] id = progressService.getNodeIdSet().keySet().toArray(new String[0]);

            requestTimeStamp = progressService.getLastProgressRequestTimeStamp();
            start = System.currentTimeMillis();
            boolean check = true;
            while (check) {
                check = false;
                // Each pass sleeps 250 ms for every node still behind, so a pass can take longer
                // when many nodes lag.
                for (int i = 0; i < id.length; i++) {
                    long progressTimeStamp = progressService.getProgressInfoTimestamp(id[i]);
                    if (progressTimeStamp < requestTimeStamp) {
                        check = true;
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // The timeout is checked only after a full pass over all node ids.
                if (System.currentTimeMillis() - start > PROGESS_EXPIRATION) {
                    check = false;
                }
            }
            for (int i = 0; i < id.length; i++) {
                if (progressService.getProgressInfoTimestamp(id[i]) < requestTimeStamp) {
                    // Nodes that did not answer in time are dropped from the progress service, and
                    // only fresh reports are appended.
                    progressService.removeProgressInfo(id[i]);
                } else {
                    emptyStatus = false;
                    printStream.append(progressService.getProgressInfo(id[i]));
                }
            }
            // Cleared so the next status request sends a new progress request instead of reusing
            // this one.
            progressService.resetProgressRequest();
        }

        if (emptyStatus) {
            
            String currentConsumer =  oAuthProviderService.getCurrentConsumer();
            
            // Without a consumer every agent is reported; with one, only that consumer's
            // relational and text agents, and a missing agent means 400.
            if (currentConsumer == null) {
                
                for (int i = 0, l = indexAgents.length; i < l; i++) {
                    indexAgents[i].renderProgress(printStream);
                    indexAgents[i].getHistoryAgent().renderProgress(printStream);
                }
                
            } else {
            	LiveIndexAgent indexAgent = this.getLiveIndexAgent(2, currentConsumer);
            	if (indexAgent != null) {
            		indexAgent.renderProgress(printStream);
            		indexAgent.getHistoryAgent().renderProgress(printStream);
            	} else {
                    throw new HttpBadRequestException( NLS.bind( Messages.getClientString( "IndexingService.ConsumerDoesntExist" ), //$NON-NLS-1$
                            currentConsumer, new Object[0] ));
            	}
            	indexAgent = this.getLiveIndexAgent(1, currentConsumer);
            	if (indexAgent != null) {
            		indexAgent.renderProgress(printStream);
            		indexAgent.getHistoryAgent().renderProgress(printStream);
            	} else {
                    throw new HttpBadRequestException( NLS.bind( Messages.getClientString( "IndexingService.ConsumerDoesntExist" ), //$NON-NLS-1$
                            currentConsumer, new Object[0] ));
            	}
            }
        }

        printStream.append(REPORT_FOOTER);
        printStream.flush();
        printStream.close();

        Http.setLastModified(response, new Date(((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis()));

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

        cachedContent.expired();

    }

    /**
     * Rejects the call if indexing is not suspended, or if it is initialized and any agent has
     * aborted. It then initializes, resumes each agent on its own thread and waits for all of
     * them. Thread names combine the process qualification with the agent's name, for example
     * "jts.jfs.resuming.internal". Interrupted joins are ignored, so the flags are still updated.
     * indexingLock is held throughout.
     */
    public void resume() throws JfsHttpException {
        synchronized (indexingLock) {
            changingStatus = true;
            if (!suspended) {
                throw new HttpBadRequestException(Messages.getClientString("IndexingService.NotSuspended")); //$NON-NLS-1$
            }

            // do not allow to resume if it is already in aborted status
            if (initialized && isAborted()) {
                throw new HttpBadRequestException(Messages.getClientString("IndexingService.ResumeAborted")); //$NON-NLS-1$
            }

            getLog().info(Messages.getServerString("IndexingService.Resuming")); //$NON-NLS-1$

            initialize();

            String processQualification = getProcessQualification();
            int length = indexAgents.length;
            final Thread[] threads = new Thread[length];
            for (int i = 0; i < length; i++) {
                final LiveIndexAgent indexAgent = indexAgents[i];
                threads[i] = new Thread(new Runnable() {

                    public void run() {
                        indexAgent.resume(false);
                    }
                }, processQualification + "jfs.resuming." + indexAgent.getIndexingName()); //$NON-NLS-1$
                threads[i].start();

            }
            for (int i = 0; i < length; i++) {
                try {
                    threads[i].join();
                } catch (InterruptedException e) {
                }
            }
            suspended = false;
            changingStatus = false;
            getLog().info(Messages.getServerString("IndexingService.Resumed")); //$NON-NLS-1$
        }

    }

    private IContent saveContent(String contentType, String charset, int length, InputStream stream) throws TeamRepositoryException, IOException {
        return ((IResourceService) getService(IResourceService.class)).saveContent(contentType, charset, stream, length, null);
    }

    /**
     * Renders the request to bytes, stores them as RDF content and saves a public storage-area
     * resource at "reindex/" plus the content UUID. The flag passed when creating the area is
     * whether a consumer is current. A conflict is rethrown unchanged, a license failure becomes
     * HttpForbiddenException, and IO or repository failures are logged and rethrown.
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
            IResource resource = ((IResourceService) this.getService(IResourceService.class)).createApplicationStorageArea(oAuthProviderService.getCurrentConsumer() != null);
            resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
            resource.setContextId(IContext.PUBLIC);
            resource.setUri(requestURI);
            resource.setContent(content);
            resource.setContentType(ContentTypes.CT_APP_RDF_XML);
            resource.setArchived(false);

            resource = ((IResourceService) getService(IResourceService.class)).saveResource(resource);
            return resource;
        } catch (HttpConflictException e) {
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
     * A null scope passes. Otherwise each URI is resolved and checked; a refusal surfaces as
     * PermissionDeniedException, which perform_POST turns into 403.
     */
    private void scopePermissionGranted(String[] scope) throws TeamRepositoryException {
        if (scope != null) {
            for (String storageAreaUri : scope) {
                IResource resource = context.getResource(storageAreaUri);
                ResourceAuthorizationVerifier.INSTANCE.verifyAccessAuthorization(resource, (IRepositoryItemService) getService(IRepositoryItemService.class), context.getResourceService(), oAuthProviderService);
            }
        }
    }

    /**
     * Returns false before initialization. Otherwise it renders every live and history agent and
     * sends the result under this node's id. If that send is refused and renewDup is set and the
     * id is duplicated, it renews the id and sends again, returning true whatever the second send
     * returns.
     */
    public boolean sendProgressIntoTheGrid(boolean renewDup) {
        if (!initialized) {
            return false;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(output);
        for (int i = 0, l = indexAgents.length; i < l; i++) {
            indexAgents[i].renderProgress(printStream);
            indexAgents[i].getHistoryAgent().renderProgress(printStream);
        }
        String progressInfo = new String(output.toByteArray());
        printStream.flush();
        printStream.close();
        IIndexingProgressService indexingProgressService = (IIndexingProgressService) getService(IIndexingProgressService.class);

        try {
            if (indexingProgressService.sendProgressInfo(getLocalNodeId(false), progressInfo)) {
                return true;
            }
            if (renewDup && indexingProgressService.isDuplicatedNode(getLocalNodeId(false))) {
                getLog().warn(Messages.getServerString("IndexingService.DuplicateNodeInCluster")); //$NON-NLS-1$
                indexingProgressService.sendProgressInfo(getLocalNodeId(true), progressInfo);
                return true;
            }
            return false;
        } catch (TeamRepositoryException e) {
            getLog().error(Messages.getServerString("IndexingService.ErrorReportingStatus"), e); //$NON-NLS-1$
            return false;
        }

    }
    

    /**
     * Ignored before initialization. With multi-indexing off, only the two private live agents are
     * updated and their history agents are not. Otherwise the consumer's cached text and
     * relational agents and their history agents are updated; no agent is created.
     */
    public void setMigrationInProgress(String applicationId, MigrationState migrationState) {
    	    if (!initialized) {
    	        return;
    	    }
       		boolean migrationInProgress = isMigrationInProgress(migrationState);
       		/*
       		 * Multi indexing is disabled, reuse internal indexes (private agents) 
       		 */
       		if(!ENABLE_MULTI_INDEXING) {
        		indexAgents[PRIVATE_TEXT_AGENT].setMigrationInProgress(migrationInProgress);
           		indexAgents[PRIVATE_TRIPLE_AGENT].setMigrationInProgress(migrationInProgress);       			
       		} else {
       		   LiveIndexAgent agent = consumerKeysToTextAgents.get(applicationId);
       		   if(agent != null) {
     			    agent.setMigrationInProgress(migrationInProgress);
     			    agent.getHistoryAgent().setMigrationInProgress(migrationInProgress);
                 }
       		   agent = consumerKeysToTripleAgents.get(applicationId);
       		   if(agent != null) {
       			    agent.setMigrationInProgress(migrationInProgress);
       			    agent.getHistoryAgent().setMigrationInProgress(migrationInProgress);
       		   }
       		} 
   }


    /**
     * Unlike resume(), this does not call initialize(), so null slots are skipped and no thread is
     * started or joined for them. Each existing agent is suspended on its own thread, and the
     * flags change only after every join. A repeated suspend is refused, and so is suspending
     * after an agent has aborted.
     */
    public void suspend() throws JfsHttpException {

        synchronized (indexingLock) {

            changingStatus = true;
            if (suspended) {
                throw new HttpBadRequestException(Messages.getClientString("IndexingService.AlreadySuspended")); //$NON-NLS-1$
            }

            // do not allow to suspend if it is already in aborted
            // status
            if (initialized && isAborted()) {
                throw new HttpBadRequestException(Messages.getClientString("IndexingService.AlreadyAborted")); //$NON-NLS-1$
            }

            getLog().info(Messages.getServerString("IndexingService.Suspending")); //$NON-NLS-1$

            String processQualification = getProcessQualification();
            int length = indexAgents.length;
            final Thread[] threads = new Thread[length];
            for (int i = 0; i < length; i++) {
                final LiveIndexAgent indexAgent = indexAgents[i];
                if (indexAgent != null) {
                    threads[i] = new Thread(new Runnable() {

                        public void run() {
                            indexAgent.suspend();

                        }
                    }, processQualification + "jfs.suspending." + indexAgent.getIndexingName()); //$NON-NLS-1$
                    threads[i].start();
                }
            }
            for (int i = 0; i < length; i++) {
                try {
                    if (threads[i] != null) threads[i].join();
                } catch (InterruptedException e) {
                }
            }
            suspended = true;
            changingStatus = false;
            getLog().info(Messages.getServerString("IndexingService.Suspended")); //$NON-NLS-1$
        }
    }
    
    /*
     * Indexing services run locally with the repository except in case of remote services.
     * Verifies that the repository URL is local not remote.
     */
    protected boolean isLocalRequest() {
    	 String resquestURL = getRequestRepositoryURL();
    	 if(resquestURL != null && resquestURL.startsWith(SERVER_URI_LOCAL)) {
    		 return true;
    	 } else {
    		 return false;
    	 }	
    } 

    /**
	 * Restarts the service by deactivating and activating it again.
	 */
	public void restartService() {
		deactivate();
		activate();
	}
    
    /**
     * The trailing "*" added in RE_XPATH_SUBSET applies only to the second bracket, so a step is
     * one letter, currency sign, "-" or "_", followed by any number of those or ".".
     */
    private static final String RE_STEP = "[\\p{L}\\p{Sc}\\-_][\\p{L}\\p{Sc}\\.\\-_]"; //$NON-NLS-1$

    @SuppressWarnings("nls")
	public static final String RE_XPATH_SUBSET = "^\\.|local-name\\(\\)|(?:\\.?//?|/?/?)@?" + RE_STEP + "*(?:/@?" + RE_STEP + "*)*$";

    /**
     * Serializes initialize(), reindex(), suspend(), resume() and clearIndexStore().
     */
    private Object indexingLock = new Object();

	/**
	 * Outer lock of the double-checked initialization in initialize().
	 */
	private Object initLock = new Object();
	
	/**
	 * Guards lookups and insertions in the consumer maps and the growth of indexAgents in
	 * getLiveIndexAgent.
	 */
	private Object agentLock = new Object();

    /**
     * Set from configuration in activate() and returned as-is by getRDFLiteralMaxLength().
     */
    private int rdfLiteralMaxLength;

    /**
     * Stays null if the lookup in activate() fails.
     */
    private IInternalContentService internalContentService; 
    
	/**
	 * Used for consumer lookups and the current-consumer checks; it stays null if either service
	 * lookup in activate() fails.
	 */
	private IOAuthProviderService oAuthProviderService;

	/**
	 * Created by initialize() and cleared by deactivate(); getIndexingContext() recreates it on
	 * demand.
	 */
	private IndexingContext context;

	/**
	 * Set only at the end of initialize() and cleared by deactivate().
	 */
	private boolean initialized;

	/**
	 * Set by suspend() or by migration mode during initialize(), and cleared only by resume().
	 */
	private boolean suspended;

	/**
	 * True while suspend() or resume() is running; read by isSuspending() and isResuming().
	 */
	private boolean changingStatus;

	/**
	 * Snapshot of the public repository URL taken in initialize(); getPublicRepositoryURL()
	 * prefers it over the superclass value.
	 */
	private String repositoryURL;

	/**
	 * Cached by getIndexRootDirectory() and cleared by deactivate().
	 */
	private String indexRootDirectory;

}
