/*
 * Tracks, per consumer key, the latest change to indexed resources in a cluster-wide distributed
 * map so that indexers can poll for work. A stored value has the form stateUuid#modifiedMillis and
 * may end in |pendingMillis for a change recorded inside a transaction that has not yet been
 * committed; a bare # means no resource was found, and |pendingMillis alone means only a pending
 * change exists. recordChange and recordPendingChange update entries with compare-and-swap retry
 * loops and mirror each written value to the backup server. getLastChangeInfo and hasPendingChange
 * read the distributed map, or, on a backup server, a cached copy read from the primary. activate
 * fills every service field, so it must run before any other call.
 */
package com.ibm.team.jfs.indexing.service.internal.grid;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;

import java.util.HashMap;

public class PollingService extends AbstractService implements IPollingService {
    /**
     * Stored alone, this marks a consumer for which no resource was found; it also separates the
     * state UUID from the timestamp inside a change info.
     */
    private static final String NO_CHANGE_INFO = "#";
    private IDistributedMap<String, String, TeamRepositoryException> distributedMap;
    private IOAuthProviderService oAuthProviderService;
    private IServerQueryService queryService;
    private IResourceServiceInternal resourceService;
    private ITransactionService transactionService;
    private IPrimaryAndBackupServersManager primaryAndBackupManager;
    /**
     * Holds the last value read from the primary server for each key. It is touched only inside
     * the synchronized getHighAvailabilityChangeInfo, because HashMap is not thread-safe.
     */
    private HashMap<String, String> cachedBackupChangeInfo = new HashMap<String, String>();

    @Override
    protected void activate() {
        super.activate();
        IDistributedOperationService service = getService(IDistributedOperationService.class);
        oAuthProviderService = getService(IOAuthProviderService.class);
        try {
            // The map name is derived from this class name, so every server running this service
            // shares the same entries. A lookup failure is rethrown unchecked, which aborts
            // activation.
            distributedMap = service.getStringKeyedMap(PollingService.class.getName()+".changes", new StringValueSerializer());  //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
        queryService = getService(IServerQueryService.class);
        resourceService = getService(IResourceServiceInternal.class);
        transactionService = getService(ITransactionService.class);
        primaryAndBackupManager = getService(IPrimaryAndBackupServersManager.class);
    }

    @Override
    protected void deactivate() {
        distributedMap = null;
        super.deactivate();
    }

    @Override
    public String getLastChangeInfo(String lastKnownChangeInfo, String consumerKey) throws TeamRepositoryException {
        String lastStoredChangeInfo = null;
        if (primaryAndBackupManager.isRunningOnBackupServer(IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS)) {
            lastStoredChangeInfo = getHighAvailabilityChangeInfo(consumerKey);
        } else {
            lastStoredChangeInfo = getDistributedChangeInfo(consumerKey);
        }
        if (lastStoredChangeInfo == null)
            return null; // no changes
        int indexOfPending = lastStoredChangeInfo.indexOf('|');
        if (indexOfPending == 0)
            return null; // no changes
        if (indexOfPending != -1)
            lastStoredChangeInfo = lastStoredChangeInfo.substring(0, indexOfPending);
        if (lastKnownChangeInfo != null && lastKnownChangeInfo.equals(lastStoredChangeInfo))
            return null; // no changes
        return lastStoredChangeInfo;
    }

    /**
     * Reads the change info of the consumer from the distributed map, initializing it
     * from the last modified resource when absent.
     */
    private String getDistributedChangeInfo(String consumerKey) throws TeamRepositoryException {
        String lastChangeInfo = distributedMap.get(consumerKey);
        if (lastChangeInfo == null) {
            // With no entry yet, the value is derived from the most recently modified resource,
            // baseline or reindex request. The shared "internal_consumer" key is queried with a
            // null consumer.
            IResource resource = Queries.queryForLastModifiedResourceOrBaselineOrReindexRequest(
            		queryService, resourceService, oAuthProviderService,
            		"internal_consumer".equals(consumerKey) ? null : consumerKey);
            if (resource == null)
                lastChangeInfo = NO_CHANGE_INFO;
            else {
                long timestamp = resource.modified().getTime();
                lastChangeInfo = resource.getStateId().getUuidValue() + NO_CHANGE_INFO + String.valueOf(timestamp);
            }
            // If another server stored a value first, that value is kept and returned, so all
            // servers agree on one entry.
            String oldChangeInfo = distributedMap.putIfAbsent(consumerKey, lastChangeInfo);
            if (oldChangeInfo != null)
                lastChangeInfo = oldChangeInfo;
        }
        return NO_CHANGE_INFO.equals(lastChangeInfo) ? null : lastChangeInfo;
    }
    
    @Override
    public long getTimestamp(String changeInfo) {
        int hash = changeInfo.indexOf('#');
        if (hash < 0)
            return -1;
        try {
            return Long.parseLong(changeInfo.substring(hash + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean hasPendingChange(String lastKnownChangeInfo, String consumerKey, long lastProcessedTimestamps) throws TeamRepositoryException {
        String lastStoredChangeInfo = null;
        if (primaryAndBackupManager.isRunningOnBackupServer(IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS)) {
        	lastStoredChangeInfo = getHighAvailabilityChangeInfo(consumerKey);
        } else {
        	lastStoredChangeInfo = getDistributedChangeInfo(consumerKey);
        }
        if (lastStoredChangeInfo == null)
        	return false; // no changes
        int indexOfPending = lastStoredChangeInfo.indexOf('|');
        if (indexOfPending != -1) {
            long pendingChangeTimestamps = Long.parseLong(lastStoredChangeInfo.substring(indexOfPending + 1));
            if (pendingChangeTimestamps > lastProcessedTimestamps)
                return true; // has pending change and the indexer hasn't yet processed it
            if (lastKnownChangeInfo != null && lastKnownChangeInfo.equals(lastStoredChangeInfo.substring(0, indexOfPending)))
                return false; // the indexer has processed the last change and nothing is pending
            return true; // the indexer hasn't seen the last change
        } else {
            if (lastKnownChangeInfo != null && lastKnownChangeInfo.equals(lastStoredChangeInfo))
                return false; // the indexer has processed the last change
            return true; // the indexer hasn't seen the last change
        }
    }

    @Override
    public void recordChange(IResource resource, String consumerKey) throws TeamRepositoryException {
    	// Recording a change marks this server as the primary one
    	primaryAndBackupManager.setRunningOnBackupServer(false, IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS);
    	// For any transaction type other than 1, only a pending timestamp is written now, and the
    	// full change is left to ChangeNotifierTask. The return skips the direct write below.
    	if (transactionService.currentTransactionType() != 1) {
            // record a pending change now and post a task that records the change
            // after the current outermost transaction
            recordPendingChange(resource, consumerKey);
            ChangeNotifierTask.TaskParam changeParam = new ChangeNotifierTask.TaskParam();
            changeParam.resource = resource;
            changeParam.consumerKey = consumerKey;
            transactionService.executeTaskAfterCurrentOutermostTransaction(getComponentId(),
                    ChangeNotifierTask.TASKID, new ChangeNotifierTask.TaskParam[] { changeParam });
            return;
        }

    	long timestamp = resource.modified().getTime();
        // For example, a resource with state UUID "abc" modified at 1000 gives "abc#1000".
        String changeInfo = resource.getStateId().getUuidValue() + '#' + String.valueOf(timestamp);
        // use the shared internal key when multi-indexing is off or the consumer is internal or private
        String key = consumerKey;
        // Private consumers, internal ones, and every consumer when multi-indexing is off all
        // share one entry. A failed privacy check is logged and also falls back to the shared key.
        try {
            if (!HttpIndexingService.ENABLE_MULTI_INDEXING  || 
                    "internal_consumer".equals(consumerKey) || //$NON-NLS-1$ 
                    oAuthProviderService.isConsumerPrivate(key))
                key = "internal_consumer"; //$NON-NLS-1$
        } catch (IllegalArgumentException i) {
            getLog().error("", i); //$NON-NLS-1$
            key = "internal_consumer"; //$NON-NLS-1$
        } catch (TeamRepositoryException t) {
            getLog().error("", t); //$NON-NLS-1$
            key = "internal_consumer"; //$NON-NLS-1$
        }
    	// Compare-and-swap loop: each branch retries when another writer changed the entry between
    	// the get and the write.
    	while (true) {
        	String oldValue = distributedMap.get(key);
    		if (oldValue != null) {
    			if (NO_CHANGE_INFO.equals(oldValue)) {
    				if (distributedMap.replace(key, oldValue, changeInfo)) {
    					recordChangeForHighAvailability(key, changeInfo);
    					break;
    				}
    				continue;   // changed -> try again
    			}
    			String pendingInfo = changeInfo;
    			// A pending timestamp survives only if it is newer than this change. For example,
    			// old "x#500|2000" with timestamp 1000 becomes "abc#1000|2000". Old "x#500|900"
    			// becomes plain "abc#1000", because the committed change covers the pending one.
    			int indexOfPending = oldValue.lastIndexOf('|');
    			if (indexOfPending != -1) {
    				long oldPending = Long.parseLong(oldValue.substring(indexOfPending + 1));
    				if (oldPending > timestamp) 
    					pendingInfo += '|' + String.valueOf(oldPending); // preserve the higher value
    			}
    			if (distributedMap.replace(key, oldValue, pendingInfo)) {
    				recordChangeForHighAvailability(key, pendingInfo);
    				break;
    			}
    			// changed -> try again
    		} else {
    			// putIfAbsent returns null only when this call inserted the value.
    			if (distributedMap.putIfAbsent(key, changeInfo) == null) {
    				recordChangeForHighAvailability(key, changeInfo);
    				break;
    			}
    			// change happened - try again
    		}
    	}
    }

    @Override
    public void recordPendingChange(IResource resource, String consumerKey) throws TeamRepositoryException {
    	// Recording a change marks this server as the primary one
    	primaryAndBackupManager.setRunningOnBackupServer(false, IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS);
        long timestamps = resource.modified().getTime();
        // use the shared internal key when multi-indexing is off or the consumer is internal or private
        String key = consumerKey;
        try {
            if (!HttpIndexingService.ENABLE_MULTI_INDEXING ||
                    "internal_consumer".equals(consumerKey) ||
                    oAuthProviderService.isConsumerPrivate(key))
                key = "internal_consumer";
        } catch (IllegalArgumentException i) {
            getLog().error("", i);
            key = "internal_consumer";
        } catch (TeamRepositoryException t) {
            getLog().error("", t);
            key = "internal_consumer";
        }
    	while (true) {
        	String oldValue = distributedMap.get(key);
    		if (oldValue != null) {
    			if (NO_CHANGE_INFO.equals(oldValue)) {
    				String changeInfo = '|' + String.valueOf(timestamps);
    				if (distributedMap.replace(key, oldValue, changeInfo)) {
    					recordChangeForHighAvailability(key, changeInfo);
    					return;
    				}
    				continue;
    			}
    			int indexOfPending = oldValue.lastIndexOf('|');
    			long oldPending = indexOfPending == -1 ? -1 : Long.parseLong(oldValue.substring(indexOfPending + 1));
    			// Nothing is written in this case, so the backup server is not updated either.
    			if (oldPending >= timestamps)
    				break;  // an equal or newer change is pending
    			String changeInfo = (indexOfPending == -1 ? oldValue : oldValue.substring(0, indexOfPending)) + '|' + timestamps;
    			if (distributedMap.replace(key, oldValue, changeInfo)) {
    				recordChangeForHighAvailability(key, changeInfo);
    				return;
    			}
    			// failed to record -> try again
    		} else {
    			String changeInfo = '|' + String.valueOf(timestamps);
    			if (distributedMap.putIfAbsent(key, changeInfo) == null) {
    				recordChangeForHighAvailability(key, changeInfo);
    				return;
    			}
    			// failed to record -> try again
    		}
    	}
    }

    /**
     * Copies a value to the backup server only when the primary/backup manager reports that the
     * key needs it.
     */
    public void recordChangeForHighAvailability(String key, String changeInfo) throws TeamRepositoryException {
    	if  (!primaryAndBackupManager.needToUpdateBackupServer(key)) {
    		return;
    	}
    	primaryAndBackupManager.writeProperty(key, changeInfo);
    }
    
    /**
     * Can return a stale cached value. It returns null for a key that has never been read from the
     * primary.
     */
    private synchronized String getHighAvailabilityChangeInfo(String key) throws TeamRepositoryException {
    	// refresh the cached value only when the primary server needs to be read
    	if  (primaryAndBackupManager.needToReadPrimaryServer(key)) {
    		cachedBackupChangeInfo.put(key, primaryAndBackupManager.readProperty(key));
    	}
    	return cachedBackupChangeInfo.get(key);
    }
}
