/* Stand-in for the JFS framework's IFetchableQueryResults (host absent): query results whose pages are fetched by number. */
package com.ibm.team.jfs.cache.service;

public interface IFetchableQueryResults<P extends IQueryPage> extends ICacheableQueryResults<P> {
}
