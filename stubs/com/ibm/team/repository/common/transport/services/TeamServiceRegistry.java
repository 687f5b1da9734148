package com.ibm.team.repository.common.transport.services;

import java.io.File;

import com.ibm.team.jazz.host.JazzServer;

/* Stand-in for the Jazz framework's TeamServiceRegistry (host absent): boots the service container of a repotools run, the
 * stand-in host without HTTP on the data directory of the setting jfs.data (default "data"), unless one is started already. */
public class TeamServiceRegistry {
	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

	public synchronized void start(String... args) {
		if (JazzServer.current() != null)
			return;
		try {
			JazzServer.start(new File(System.getProperty("jfs.data", "data")), -1); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the services", e); //$NON-NLS-1$
		}
	}
}
