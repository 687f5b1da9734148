package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IVVCQueryFilterExecutor (host absent). */
public interface IVVCQueryFilterExecutor {
	/** True when the resource belongs to the configuration scope. */
	boolean checkQueryScopeFor(String resourceUri) throws TeamRepositoryException;
}
