package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's AbstractRepositoryComponentInitializer (host absent): seeds a new repository. */
public abstract class AbstractRepositoryComponentInitializer {
	public abstract void initializeNewRepository(IRepositoryInitializerContext context) throws TeamRepositoryException;
}
