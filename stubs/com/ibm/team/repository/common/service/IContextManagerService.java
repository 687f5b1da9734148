package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IContextManagerService (host absent): project/context membership. */
public interface IContextManagerService {
	boolean isUserInContextURL(String contextUrl) throws TeamRepositoryException;
}
