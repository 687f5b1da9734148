package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IItemQueryResult (host absent): the handles an item query found, in its order. */
public interface IItemQueryResult {
	boolean hasNext() throws TeamRepositoryException;

	IItemHandle nextHandle() throws TeamRepositoryException;

	void close();
}
