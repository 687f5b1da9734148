/*
 * Represents one page of a result set that begins at startIndex, with the page length taken from
 * the shared results object. Iteration and writing both delegate to that results object, starting
 * from this page's start.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

public class LuceneQueryPage implements ILuceneQueryPage {

	protected AbstractLuceneQueryResults results;
	protected int startIndex;

	public LuceneQueryPage(AbstractLuceneQueryResults results, int startIndex) {
		this.results = results;
		this.startIndex = startIndex;
	}

	public int getNextStartPosition() {
		int pageSize = this.results.getPageSize();
		// remaining counts the hits beyond this page. With 25 hits, page size 10 and start 20,
		// remaining is -5, so -1 is returned to signal that no next page exists.
		int remaining = this.results.length() - (this.startIndex + pageSize);
		if (remaining <= 0)
			return -1;
		return this.startIndex + pageSize;
	}

	public int getResultSize() {
		return this.results.length();
	}

	public int getSize() {
		int pageSize = this.results.getPageSize();
		// The last page may be short: 25 hits from start 20 with page size 10 gives 5.
		int i = getResultSize() - this.startIndex;
		if (i < pageSize)
			return i;
		return pageSize;
	}

	public int getStartPosition() {
		return this.startIndex;
	}

	public boolean hasNext() {
		if (getNextStartPosition() >= 0) {
			return true;
		}
		return false;
	}

	@Override
	public Iterator<LuceneHit> iterator() {
		return this.results.iterator(this.startIndex);
	}

	public void write(OutputStream os, ISearchContext context) throws IOException,
			TeamRepositoryException {
		this.results.write(iterator(), os, context);
	}
}
