/*
 * Runs a resource write inside a repository transaction and brackets it with an indexing change
 * notification. The static runWriteTransaction starts a change, runs the given runnable through
 * runInTransaction, attaches the written resource's full state to the change, and ends the change
 * in its finally block. The end happens either at once or from a hook queued to run after the
 * outermost transaction. Subclasses supply the work by overriding runWithResult or
 * runWithoutResult; run() calls them and turns any other exception into a TeamRepositoryException.
 * Notification is skipped when no notification id is given or the resource service is migrating.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.JfsRuntimeException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;

public class ResourceWriteTransaction implements ITransactionRunnable<IResourceHandle> {

    public static IResourceHandle runWriteTransaction(
            final ResourceWriteTransaction writeTransaction,
            String resourceNotificationId,
            final ChangeNotifier changeNotifier,
            ITransactionService transactionService,
            final IInternalTransactionService internalTransactionService,
            final IResourceServiceInternal resourceService) throws JfsException, TeamRepositoryException {
        // Read once, so start, setResource and end all follow the same decision even if migration
        // state changes during the write.
        boolean isMigrating = resourceService.isMigrating();
        IHttpIndexingService.ResourceChange change = null;
        try {
            if (resourceNotificationId != null && !isMigrating) {
                // change stays null when notification is skipped; each later use of change sits
                // behind the same condition.
                change = changeNotifier.start(resourceNotificationId);
            }
            IResourceHandle handle = transactionService.runInTransaction(false, writeTransaction);
            if (handle != null && resourceNotificationId != null && !isMigrating) {
                // A handle with full state is cast directly; otherwise its state is fetched so the
                // change always holds a full resource.
                if (handle.hasFullState()) {
                    change.setResource((IResource) handle);
                } else {
                    change.setResource(resourceService.basicFetchState(handle));
                }
                // failed is cleared only after a non-null handle got its resource attached; a null
                // handle or a thrown exception leaves it untouched here.
                change.failed = false;
            }
            return handle;
        } catch (TeamRepositoryException e) {
            // Unwraps JFS exceptions carried as the cause, so callers see the original checked or
            // runtime JFS exception; any other cause rethrows the TeamRepositoryException
            // unchanged.
            Throwable cause = e.getCause();
            if (cause instanceof JfsException) {
                throw (JfsException) cause;
            } else if (cause instanceof JfsRuntimeException) {
                throw (JfsRuntimeException) cause;
            }
            throw e;
        } finally {
            if (resourceNotificationId != null && !isMigrating) {
                // Unless the transaction type is 1, ending the change is deferred to a hook that
                // fires on both success and failure of the outermost transaction.
                if(transactionService.currentTransactionType() != 1) { 
                    // A final copy is needed because the anonymous class can only capture
                    // effectively final locals, and change is reassigned above.
                    final IHttpIndexingService.ResourceChange rc = change; 
                    // One-slot array lets the callback hand a caught exception back to this frame.
                    final TeamRepositoryException[] exception = new TeamRepositoryException[1]; 
                    internalTransactionService.queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() { 
                        @Override 
                        public void transactionSucceeded(boolean wasReadOnly) { 
                            transactionEnded(); 
                        } 
             
                        @Override 
                        public void transactionFailed() { 
                            transactionEnded(); 
                        } 
                        private void transactionEnded() { 
                            try { 
                                // The end call gets its own new transaction, apart from the one
                                // whose completion triggered the callback.
                                internalTransactionService.runInNewTransaction(false, new ITransactionRunnable<Void>() { 
                                    @Override 
                                    public Void run() throws TeamRepositoryException { 
                                        changeNotifier.end(rc); 
                                        return null; 
                                    } 
                                });                  
                            } catch (TeamRepositoryException x) { 
                                exception[0] = x; 
                            } 
                        } 
                    }); 
                    // Rethrows only if the callback has already stored an exception by this point.
                    if (exception[0] != null) { 
                        throw exception[0]; 
                    } 
                } else { 
                    // For transaction type 1 the change is ended right away.
                    changeNotifier.end(change); 
                } 
            } 
         } 
    } 
 
    // Wrapper for IResourceHandle run() method 
    @Override 
    public IResourceHandle run() throws TeamRepositoryException { 
         try { 
            // runWithResult runs first; runWithoutResult runs only when that returns null.
            IResourceHandle result = runWithResult(); 
            if (result == null) { 
                runWithoutResult(); 
            } 
            return result; 
         } 
         // Ensure that we return TRE 
         catch (TeamRepositoryException e) { 
            throw e; 
         } 
         catch (Exception e) { 
            // Wrap all other exception types into a TRE 
            throw new TeamRepositoryException(e); 
         } 
    } 
 
    // Method providing option to return no result 
    public void runWithoutResult() throws Exception {}; 
 
    // If non-null result is required 
    public IResourceHandle runWithResult() throws Exception { 
         // The default null makes run() fall through to runWithoutResult.
         return null; 
    } 
 }
