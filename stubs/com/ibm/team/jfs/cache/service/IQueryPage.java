/* Stand-in for the JFS framework's IQueryPage (host absent): one page of query results. */
package com.ibm.team.jfs.cache.service;

public interface IQueryPage {
}
