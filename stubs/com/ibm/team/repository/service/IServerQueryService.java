package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;

/* Stand-in for the Jazz framework's IServerQueryService (host absent): runs queries against the item store. */
public interface IServerQueryService {
	Object[] EMPTY_PARAMETERS = new Object[0];

	IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException;

	IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException;
}
