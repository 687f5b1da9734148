package com.ibm.team.jfs.indexing.service.internal.task;

public class RestoreConfigurationsTask extends Task {
    
    protected RestoreConfigurationsTask(int id) {
        super(null, id, -1L);
    }
 
}
