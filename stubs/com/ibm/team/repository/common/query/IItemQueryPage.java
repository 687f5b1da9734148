package com.ibm.team.repository.common.query;

import java.util.List;

/* Stand-in for the Jazz framework's IItemQueryPage (host absent): one page of a paged item query. */
public interface IItemQueryPage {
	/** The total number of hits. */
	int getResultSize();

	/** The number of hits on this page. */
	int getSize();

	/** The IItemHandles on this page. */
	List<?> getItemHandles();

	/** The token to pass to IQueryService.fetchPage. */
	Object getToken();
}
