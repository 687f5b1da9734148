package com.ibm.team.jfs.indexing.service.internal.task;

/**
 * This task is used to trigger the clean up unused versions
 *
 */
public class CleanUpUnusedVersions extends Task {
    
    /**
     * Protected, so instances can only be created from this package or from subclasses.
     */
    protected CleanUpUnusedVersions(String resourceURI, int kind, long timestamp) {
        super(resourceURI, kind, timestamp);
    }

}
