package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IReadOnlyModeService (host absent). */
public interface IReadOnlyModeService {
	boolean isReadOnlyMode() throws TeamRepositoryException;
}
