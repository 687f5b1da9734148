/*
 * Task subclass built from a kind alone, passing null and -1 for Task's other arguments.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class RestoreConfigurationsTask extends Task {
    
    protected RestoreConfigurationsTask(int kind) {
        super(null, kind, -1L);
    }
 
}
