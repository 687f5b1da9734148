/*
 * A consistency-check task for migration that also carries the last persisted index version and a
 * crash-recovery flag.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class MigrationTask extends ConsistencyCheckTask {
	
	private boolean isCrashRecovery = false;
	private float lastPersistedVersion;

	public MigrationTask(int kind, long since, long asOfDate, float lastPersistedVersion) {
		super(kind, since, asOfDate);
		this.lastPersistedVersion = lastPersistedVersion;
	}

	/**
	 * Replaces the inherited answer, so a migration reports crash recovery only after
	 * setCrashRecovery(true), since the flag starts false.
	 */
	public boolean isCrashRecovery() {
		return isCrashRecovery;
	}

	public float lastPersistedVersion() {
		return lastPersistedVersion;
	}

	public void setCrashRecovery(boolean isCrashRecovery) {
		this.isCrashRecovery=isCrashRecovery;
	}

}
