package com.ibm.team.jfs.indexing.common.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.repository.service.AbstractService;

/**
 * The primary and backup servers of a server that has no backup: it stays the primary one,
 * so there is no backup server to write for nor a primary server to read.
 */
public class PrimaryAndBackupServersManager extends AbstractService implements IPrimaryAndBackupServersManager {

	private final Map<IndexKind, Boolean> backup = new ConcurrentHashMap<IndexKind, Boolean>();
	private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

	public boolean isRunningOnBackupServer(IndexKind kind) {
		return Boolean.TRUE.equals(backup.get(kind));
	}

	public void setRunningOnBackupServer(boolean runningOnBackup, IndexKind kind) {
		backup.put(kind, Boolean.valueOf(runningOnBackup));
	}

	public boolean needToUpdateBackupServer(String key) {
		return false;
	}

	public void writeProperty(String key, String value) {
		properties.put(key, value);
	}

	public boolean needToReadPrimaryServer(String key) {
		return false;
	}

	public String readProperty(String key) {
		return properties.get(key);
	}
}
