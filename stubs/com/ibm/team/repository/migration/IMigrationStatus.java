package com.ibm.team.repository.migration;

/* Stand-in for the Jazz framework's migration status (host absent). */
public interface IMigrationStatus {
	/** The name of a MigrationState. */
	String getState();
}
