/*
 * Query results that keep no pages of their own and pass length and page output to the
 * AllDocsCollector given to the constructor. fetchPage wraps a page number in a
 * CachedLuceneQueryPage, whose write divides its start index by the page size to get the number
 * back and then calls writePage here.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.OutputStream;
import java.util.Iterator;

import org.apache.lucene.search.IndexSearcher;

/**
 * Paginatable results from a lucene query that can be returned in a web page.
 */
public class CachedQueryResults extends AbstractLuceneQueryResults {
	protected AllDocsCollector allDocs= null;

	public CachedQueryResults(IndexSearcher searcher, String queryStr, AllDocsCollector allDocs) {
		super(searcher, queryStr);
		this.allDocs= allDocs;
	}

	/**
	 * Closes the collector and drops the reference, so length and writePage must not be called
	 * after close.
	 */
	@Override
	public void close() {
		super.close();
		this.allDocs.close();
		this.allDocs= null;
	}

	@Override
	public LuceneQueryPage fetchPage(int page) throws TeamRepositoryException {
		return new CachedLuceneQueryPage(this, page);
	}

	@Override
	public Iterator<LuceneHit> iterator(int current) {
		return null; // not implemented
	}

	@Override
	public int length() {
		return this.allDocs.length();
	}

	@Override
	public void writePage(int page, OutputStream os) {
		this.allDocs.writePage(page, os);
	}
}
