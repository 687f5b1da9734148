/* Stand-in for the JFS framework's ICacheableQueryResults (host absent): query results served page by page. */
package com.ibm.team.jfs.cache.service;

public interface ICacheableQueryResults<P extends IQueryPage> {
}
