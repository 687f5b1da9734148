package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;

/* Stand-in for the Jazz framework's IQueryService (host absent): paged item queries. */
public interface IQueryService {
	IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

	Object fetchPage(Object token, int position, int pageSize) throws TeamRepositoryException;
}
