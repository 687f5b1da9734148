/* Stand-in for the JFS framework's AbstractQueryResults (host absent): page size, label, owner and cache token of query results. */
package com.ibm.team.jfs.cache.service.internal;

public abstract class AbstractQueryResults {
	private final String id = java.util.UUID.randomUUID().toString();
	private final String queryDisplayLabel;
	private int pageSize;
	private String user;
	private String consumerKey;
	/** The key these results are cached under. */
	protected String token;

	public AbstractQueryResults(int pageSize, String queryDisplayLabel) {
		this.pageSize = pageSize;
		this.queryDisplayLabel = queryDisplayLabel;
	}

	public void close() {
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getQueryDisplayLabel() {
		return queryDisplayLabel;
	}

	/** An id unique to these results. */
	public String uuid() {
		return id;
	}

	public String getToken() {
		if (token == null)
			token = id;
		return token;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
}
