/*
 * Runs as a local repository command that checks each on-disk index store against the database
 * and, when a store is healthy, asks its live index agent to run a consistency check from the
 * store's last processed timestamp up to now. execute passes through four gates (server not
 * running, database present, login, component versions), then looks up the RDF and Lucene services
 * and calls syncIndices. syncIndices builds a list of index root and consumer key pairs,
 * synchronizes the RDF and text stores under each root, then updates full-text indexes. Failures
 * land in shared boolean flags that the finally block of execute reads to pick the closing message
 * and exit code.
 */
package com.ibm.team.jfs.indexing.command;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.indexing.service.internal.task.Task;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SynchronizeIndexWithDBCommand extends LocalRepositoryCommand {
    /**
     * Exit codes of execute; 0 means success, and 8 covers both an escaped exception and a
     * corrupted or unverifiable index store.
     */
    private static final int RC_SERVER_IS_RUNNING = 1;
    private static final int RC_DATABASE_DOES_NOT_EXIST = 2;
    private static final int RC_FAILED_TO_LOGIN = 3;
    private static final int RC_COMPONENT_VERSION_MISMATCH = 4;
    private static final int RC_SYNCHRONIZATION_HAS_FAILED = 8;
    
    private IRDFService rdfService;
    private ILuceneService luceneService;
    private IHttpIndexingService indexingService;
    /**
     * Set by checkAgentStatus when an agent cannot connect to its indexes or a store's status is
     * neither OK nor corrupted; it outlives the store that set it, so one bad store fails the
     * whole run.
     */
    private boolean indexesCheckError = false;
    private boolean indexesCorrupted = false;
    /**
     * Becomes true only after all gates pass, so the finally block reports an index outcome only
     * for runs that reached synchronization.
     */
    private boolean synchronizationStarted = false;
    /**
     * Set when an exception escapes; it suppresses the success message even when no index flag was
     * raised.
     */
    private boolean commandException = false;
    
    @Override
    protected int execute() throws Exception {
        boolean loginSuccessful = false;
        try {
            setDoNotStartServerOnVersionMismatchError();
            TeamServiceRegistry.INSTANCE.start(new String[0]);
            
            if (isServerRunning()) {
                return RC_SERVER_IS_RUNNING;
            }
            if (databaseExists() == false) {
                logDatabaseDoesNotExistMessage();
                return RC_DATABASE_DOES_NOT_EXIST;
            }
            // The login result is kept so the finally block logs out only after a successful
            // login, including on the early return for a version mismatch.
            if ((loginSuccessful = login()) == false) {
                return RC_FAILED_TO_LOGIN;
            }
            if (validateInstalledComponents() == false) {
                return RC_COMPONENT_VERSION_MISMATCH;
            }

            // Set before the service lookups, so an exception thrown by a lookup still routes
            // through the index-status branch in finally.
            synchronizationStarted = true;
            rdfService = getService(IRDFService.class);
            luceneService = getService(ILuceneService.class);
            syncIndices();
        } catch (Exception e) {
            commandException = true;
            logError(e);
            // This return skips the final return, but the finally block still runs logout and
            // status logging first.
            return RC_SYNCHRONIZATION_HAS_FAILED;
        } finally {
            if (loginSuccessful) {
                logout();
            }
            if (synchronizationStarted) {
                // Corruption is checked first, so when both flags are set only the corrupted
                // message is logged; success is logged only when neither flag is set and no
                // exception occurred.
                if (indexesCorrupted == true) {
                    logError(Messages
                            .getClientString("SynchronizeIndexesCommand.IndexesCorrupted"));
                } else if (indexesCheckError == true) {
                    logError(Messages
                            .getClientString("SynchronizeIndexesCommand.IndexesCheckError"));
                } else if (commandException == false) {
                    logInfo(Messages
                            .getClientString("SynchronizeIndexesCommand.IndexesSynchronizationSuccessful"));
                }
            }
        }
        // Reached only after a run without exceptions; for example, a healthy internal store plus
        // one corrupted consumer store leaves indexesCorrupted true and returns 8, even though
        // every store was still visited.
        return indexesCorrupted || indexesCheckError ? RC_SYNCHRONIZATION_HAS_FAILED : 0;

    }

    private void syncIndices() throws Exception {
        indexingService = getService(IHttpIndexingService.class);
        IOAuthProviderService oAuthProviderService = getService(IOAuthProviderService.class); 
        IDataQueryResult result = null;
        try {
            // Each entry is {index root, consumer key}; the internal entry carries a null key,
            // which the sync methods pass to getLiveIndexAgent and which skips the hashing in
            // syncRdfIndexes.
            ArrayList<String[]> jfsIndexDirectories = new ArrayList<String[]>();
            jfsIndexDirectories.add(new String[] {indexingService.getConsumerIndexRoot("internal"), null});
            if (HttpIndexingService.ENABLE_MULTI_INDEXING) {
                IDataQuery query = Queries.getAllAuthKeysQuery();
                // result is declared outside the try so the finally block can close it whether or
                // not the loop completes.
                result = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
                while(result.hasNext()) {
                    String consumerKey = result.nextDataRow().getString(0);
                    try {
    	                // Private consumers get no entry; an IllegalArgumentException for one key
    	                // leaves only that key out and the loop continues.
    	                if (!oAuthProviderService.isConsumerPrivate(consumerKey)) {
    	                    jfsIndexDirectories.add(new String[] {indexingService.getConsumerIndexRoot(consumerKey), consumerKey});
    	                }
                    }
                    catch (IllegalArgumentException e){
    					// ignore
    	    		}
                }
            }

            // Synchronize indexes
            for (String[] directoryPathAndAppId: jfsIndexDirectories) {
                // Each root holds an RDF store under "jfs-rdfindex" and a text store under
                // "jfs-textindex"; a root of /idx/k1 yields /idx/k1 plus the separator plus
                // "jfs-rdfindex".
                logInfo(NLS
                        .bind(
                                Messages
                                        .getClientString("SynchronizeIndexesCommand.SynchronizingIndexesDirectory"), directoryPathAndAppId[0] + File.separator + "jfs-rdfindex"));
                syncRdfIndexes(directoryPathAndAppId[0] + File.separator + "jfs-rdfindex", directoryPathAndAppId[1]);

                logInfo(NLS
                        .bind(
                                Messages
                                        .getClientString("SynchronizeIndexesCommand.SynchronizingIndexesDirectory"),
                                directoryPathAndAppId[0] + File.separator + "jfs-textindex"));
                syncLuceneIndexes(directoryPathAndAppId[0] + File.separator + "jfs-textindex", directoryPathAndAppId[1]);
            }
        
           	// Runs once after all stores, whatever flags the per-store checks raised.
           	syncFullTextIndexes();
        } 
		finally {
            // Errors from closing the query result are discarded, so they cannot replace an
            // exception already leaving the try.
            if (result != null) {
                try {
                    result.close();
                }
                catch (TeamRepositoryException e) {

                }
            }

        }
    }
    
    /**
     * Finds the full-text service by interface name through OSGi and calls updateIndex by
     * reflection, so no compile-time type of that service is used here. getDeclaredMethod finds
     * only a method declared on the runtime class itself. A null or false result logs that no
     * synchronization was needed.
     */
    private void syncFullTextIndexes() throws Exception {
    	final String fullTextServiceInterfaceName = "com.ibm.team.fulltext.common.service.IFullTextService"; //$NON-NLS-1$
    	Object fullTextService = OsgiServicesManager.INSTANCE.getService(fullTextServiceInterfaceName);
    	final String methodName = "updateIndex"; //$NON-NLS-1$
		Method updateIndex = fullTextService.getClass().getDeclaredMethod(methodName, IProgressMonitor.class);
    	Boolean updated = (Boolean)updateIndex.invoke(fullTextService, new NullProgressMonitor());
    	if (updated != null && updated) {
            logInfo(Messages.getClientString("SynchronizeIndexesCommand.FullTextSynchronizitionDone")); //$NON-NLS-1$
    	} else {
    		logInfo(Messages.getClientString("SynchronizeIndexesCommand.NoSynchronizitionNeededForFullText")); //$NON-NLS-1$
    	}
    }

	/**
	 * A missing directory only logs a warning and returns, raising no failure flag.
	 */
	private void syncLuceneIndexes(String location, String consumerKey) throws Exception {
        if (!checkLocationExist(location)) {
            return;
        }
        AbstractIndexAgent agent = indexingService.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, consumerKey);
        IndexStoreInfo info = luceneService.getIndexStoreInfo(location);
        
        if (!checkAgentStatus(agent, info)) {
            return;
        }
        agent.perform(Task.newConsistencyCheck(info.getLastProcessedTimestamp(),
                getCurrentTimeMillis()));
    }

    private void syncRdfIndexes(String location, String consumerKey) throws Exception {
        if (!checkLocationExist(location)) {
            return;
        }
        
        // The RDF store is addressed by a secure hash of the consumer key; the internal store
        // passes a null appId.
        String appId = null;
        if (consumerKey != null)
        	appId = indexingService.getIndexingContext().secureHash(consumerKey);
        AbstractIndexAgent agent = indexingService.getLiveIndexAgent(IHttpIndexingService.S_QUERY, consumerKey);
        IndexStoreInfo info = rdfService.getIndexStoreInfo(location, appId);
        
        if (!checkAgentStatus(agent, info)) {
            return;
        }
        agent.perform(Task.newConsistencyCheck(info.getLastProcessedTimestamp(),
                getCurrentTimeMillis()));
    }

    /**
     * Prefers the repository time service for the check's end time and falls back to the local
     * clock when that lookup fails.
     */
    private long getCurrentTimeMillis() {
        try {
            return getService(ITimeService.class)
                    .getCurrentTimeMillis();
        } catch (TeamRepositoryException e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Returns true only when the agent can connect and the store status is OK; each refusal sets
     * exactly one flag, corrupted for a corrupt store and check error otherwise.
     */
    private boolean checkAgentStatus(AbstractIndexAgent agent,
            IndexStoreInfo info) {
        if (!agent.isConnectableIndexes()) {
            indexesCheckError = true;
            return false;
        }

        // check for corruption
        AbstractIndexAgent.IndexStoreStatus status = agent.checkAndLogIndexStoreStatus(info, null);

        if (status.isCorrupted()) {
            indexesCorrupted = true;
            return false;
        } else if (!status.isOkStatus()) {
            indexesCheckError = true;
            return false;
        }
    	
    	return true;
    }

    /**
     * Returns false and warns when the path is missing or is a regular file instead of a
     * directory.
     */
    private boolean checkLocationExist(String location) throws Exception {
    	File dir = new File(location);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }

        logWarning(NLS
                .bind(
                        Messages
                                .getClientString("SynchronizeIndexesCommand.IndexesMissing"), location));
        return false;
    }

}
