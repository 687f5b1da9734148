package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's ITimeService (host absent): the server clock. */
public interface ITimeService {
	long getCurrentTimeMillis() throws TeamRepositoryException;
}
