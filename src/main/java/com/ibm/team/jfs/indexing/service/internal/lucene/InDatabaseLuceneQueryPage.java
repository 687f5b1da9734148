package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Paginatable results from a lucene query that can be returned in a web
 * page.
 *
 */
public class InDatabaseLuceneQueryPage extends LuceneQueryPage {
	/**
	 * The page number is kept as a start index (page 2 with page size 20 gives 40), and write
	 * divides it back.
	 */
	public InDatabaseLuceneQueryPage(AbstractLuceneQueryResults results, int page) {
		super(results, page * results.getPageSize());
	}

	@Override
	public void write(OutputStream os, ISearchContext context) throws IOException, TeamRepositoryException {
		this.results.writePage(this.startIndex/this.results.getPageSize(), os);
	}
}
