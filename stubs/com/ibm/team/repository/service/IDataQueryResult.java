package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IDataQueryResult (host absent): the rows of a data query. */
public interface IDataQueryResult {
	boolean hasNext() throws TeamRepositoryException;

	IDataRow nextDataRow() throws TeamRepositoryException;

	void close() throws TeamRepositoryException;
}
