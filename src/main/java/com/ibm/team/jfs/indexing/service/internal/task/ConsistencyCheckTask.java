/*
 * A task that carries a modification window for a consistency check: the inherited timestamp is
 * the upper bound and modifiedSince is the lower one, and there is no resource URI.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class ConsistencyCheckTask extends Task {

    private long modifiedSince;

    public ConsistencyCheckTask(int kind, long modifiedSince, long modifiedUntil) {
        super(null, kind, modifiedUntil);
        this.modifiedSince = modifiedSince;
    }

    public long modifiedSince() {
        return modifiedSince;
    }

    /**
     * Lets one instance be run again for a new window; the canceled flag has to be cleared, or a
     * task canceled on its last run would stay canceled.
     */
    public void reset(long since, long until) {
        canceled = false; // re-use the same task so clear flag
        modifiedSince = since;
        timestamp = until;
    }

    @Override
    public String toString() {
        return new StringBuilder(super.toString()).append("[since:").append(modifiedSince).append("][until:").append(timestamp).append("]").toString();
    }
}
