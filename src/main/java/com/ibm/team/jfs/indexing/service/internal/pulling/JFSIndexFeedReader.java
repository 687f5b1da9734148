package com.ibm.team.jfs.indexing.service.internal.pulling;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

/**
 * A scheduled task; its log messages include the same id.
 */
public class JFSIndexFeedReader  extends AbstractAutoScheduledTask {
    
    /**
     * Returns the task Id.
     * 
     * @return The task Id.
     */
    @Override
    public String getTaskId() {
        // The id is the simple class name, "JFSIndexFeedReader", so renaming the class changes the
        // task id.
        return JFSIndexFeedReader.class.getSimpleName();
    }

    /**
     * Process the task.
     * 
     * @throws TeamRepositoryException
     *             If the operation cannot be done.
     */
    @Override
    protected void runTask() throws TeamRepositoryException {
        getLog().debug("Running task "+getTaskId());
        
    }
    
    
    
}
