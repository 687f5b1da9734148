/*
 * Holds a restore's start and end times and the restored configuration ids, reporting a backlog of
 * 1 and zero remaining time.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class RestoredConfigurations {

    public long restoreStarted;
    public long restoreEnded;
    public String[] configIds;
    public int backlog = 1;
    
    public RestoredConfigurations(long restoreStarted, long restoreEnded, String[] configIds) {
        this.restoreStarted = restoreStarted;
        this.restoreEnded = restoreEnded;
        this.configIds = configIds;
    }

    public int getBacklog() {
        return backlog;
    }

    public long getRemainingTime() {
        return 0;
    }
    
}
