/*
 * Scheduled task that forwards indexing progress into the grid once for each new progress request.
 * Each run reads the latest INDEXING request timestamp and consumer key, and sends progress when
 * the timestamp is new. lastProgressTimeStamp is updated only when progress is actually sent. A
 * request seen before the local node ID is known is therefore retried on later runs.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexingProgressService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

@AwareOfApplicationMigrationMode
public class IndexingStatusPublisher extends AbstractAutoScheduledTask {
    private long lastProgressTimeStamp;

    private IHttpIndexingService indexingService;

    @Override
    protected void activate() {
        super.activate();
        this.indexingService = getService(IHttpIndexingService.class);
    }

    @Override
    public String getTaskId() {

        return IndexingStatusPublisher.class.getSimpleName();
    }

    @Override
    protected void runTask() throws TeamRepositoryException {
        long requestTimeStamp = getService(IIndexingProgressService.class)
                .getLastProgressRequestTimeStamp(IIndexingProgressService.TYPE.INDEXING);

        String consumerKey = getService(IIndexingProgressService.class)
                .getLastProgressRequestConsumerKey(IIndexingProgressService.TYPE.INDEXING);

        // A timestamp of -1 is never sent, and an unchanged timestamp means that request was
        // already handled.
        if (requestTimeStamp != -1 && requestTimeStamp != this.lastProgressTimeStamp) {

            // Progress is only sent once the local node id is known
            if (this.indexingService.getLocalNodeId() != null) {
                this.lastProgressTimeStamp = requestTimeStamp;
                this.indexingService.sendProgressIntoTheGrid( consumerKey);
            }
        }
    }
}
