package com.ibm.team.repository.common.query;

/* Stand-in for the Jazz framework's IDataQuery (host absent): a query returning rows of values, run by IServerQueryService. */
public interface IDataQuery {
}
