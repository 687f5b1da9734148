/*
 * Runs after the repository's database tables are created and clears the index store through the
 * indexing service. Every outcome is returned as an IStatus rather than thrown: a missing service
 * or a failed clear gives an ERROR status under the component id, and success gives OK.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.db.createtables.AbstractCreateTablesParticipant;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResetIndicesCreateTablesParticipant extends AbstractCreateTablesParticipant
{
    private static final String JFS_COMPONENT_ID = "com.ibm.team.jfs"; //$NON-NLS-1$
    
    private static final String EMPTY_STRING = "";  //$NON-NLS-1$

    private IStatus createErrorStatus(String message) {
        return new Status(IStatus.ERROR, JFS_COMPONENT_ID, message);
    }
    
    private IStatus createErrorStatus(String message, Throwable throwable) {
        return new Status(IStatus.ERROR, JFS_COMPONENT_ID, message, throwable);
    }
    
    private IStatus createOKStatus() {
        return new Status(IStatus.OK, JFS_COMPONENT_ID, EMPTY_STRING);
    }
    
    /**
     * Protected, so a subclass can supply a different indexing service. A null result is reported
     * as an error by resetIndex.
     */
    protected IHttpIndexingService getIndexingService(){
        return getService(IHttpIndexingService.class);
    }
    
    @Override
    public IStatus postCreateTables()       throws TeamRepositoryException
    {
        // Table creation and index reset are tied together here, so a fresh set of tables never
        // sits alongside an index from before.
        return resetIndex();
    }
    
    /**
     * Clears the index store.
     * @return an OK status, or an error status if the indexing service is missing or clearing failed.
     */
    private IStatus resetIndex() {
        IHttpIndexingService indexingService = getIndexingService();
        if(indexingService == null) {
            String message = Messages.getServerString("ResetIndicesCreateTablesParticipant.IndexingServiceIsNull"); //$NON-NLS-1$
            return createErrorStatus(message);
        }
        // Any exception from clearing is caught and kept as the status cause, so the caller gets
        // an ERROR status instead of an exception.
        try {
            indexingService.clearIndexStore();
        }
        catch (Exception e) {
            String message = Messages.getServerString("ResetIndicesCreateTablesParticipant.ErrorResettingIndexStore"); //$NON-NLS-1$
            return createErrorStatus(message, e);
        }
        return createOKStatus(); 
    }
}
