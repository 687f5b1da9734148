package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IMigrationProgressService (host absent). */
public interface IMigrationProgressService {
	boolean isMigrationInProgress() throws TeamRepositoryException;

	IMigrationStatus getMigrationStatus(String consumerKey) throws TeamRepositoryException;
}
