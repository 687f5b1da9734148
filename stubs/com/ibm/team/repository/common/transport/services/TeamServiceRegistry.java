package com.ibm.team.repository.common.transport.services;

/* Stand-in for the Jazz framework's TeamServiceRegistry (host absent): boots the service container of a repotools run. */
public class TeamServiceRegistry {
	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

	public void start(String... args) {
		throw new UnsupportedOperationException("The stand-in host is not available yet"); //$NON-NLS-1$
	}
}
