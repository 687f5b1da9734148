package com.ibm.team.jfs.indexing.common;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Tells whether this server is the primary or a backup server of a high availability pair,
 * and mirrors the change information the backup reads from the primary.
 */
public interface IPrimaryAndBackupServersManager {

	enum IndexKind {
		ASYNCHRONOUS, SYNCHRONOUS
	}

	boolean isRunningOnBackupServer(IndexKind kind) throws TeamRepositoryException;

	void setRunningOnBackupServer(boolean backup, IndexKind kind) throws TeamRepositoryException;

	/** True if the value of key must be written for the backup server. */
	boolean needToUpdateBackupServer(String key) throws TeamRepositoryException;

	void writeProperty(String key, String value) throws TeamRepositoryException;

	/** True if the backup server must read the value of key again. */
	boolean needToReadPrimaryServer(String key) throws TeamRepositoryException;

	String readProperty(String key) throws TeamRepositoryException;
}
