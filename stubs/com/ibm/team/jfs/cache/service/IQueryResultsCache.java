/* Stand-in for the JFS framework's IQueryResultsCache (host absent): the cache of search results. */
package com.ibm.team.jfs.cache.service;

public interface IQueryResultsCache {
	/** Drops every cached result. */
	void purge();
}
