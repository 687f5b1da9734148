package com.ibm.team.jfs.indexing.common.internal;

import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.repository.service.AbstractService;

/**
 * The primary and backup servers of a server that has no backup: it stays the primary one,
 * so there is no backup server to write for nor a primary server to read.
 */
public class PrimaryAndBackupServersManager extends AbstractService implements IPrimaryAndBackupServersManager {

	public boolean isRunningOnBackupServer(IndexKind kind) {
		return false;
	}

	/** A lone server is the primary one whatever it is told (PollingService only ever marks it primary). */
	public void setRunningOnBackupServer(boolean runningOnBackup, IndexKind kind) {
	}

	public boolean needToUpdateBackupServer(String key) {
		return false;
	}

	/** Not reached: needToUpdateBackupServer answers false. */
	public void writeProperty(String key, String value) {
	}

	public boolean needToReadPrimaryServer(String key) {
		return false;
	}

	/** Not reached: needToReadPrimaryServer answers false. */
	public String readProperty(String key) {
		return null;
	}
}
