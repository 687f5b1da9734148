/*
 * Query results that hold no hits of their own and defer to an AllDocsCollector instead, which
 * supplies the hit count and, when it is a CachedAllDocsCollector, the pages. Closing these
 * results also closes the collector and drops the reference to it.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.lucene.search.IndexSearcher;

public class StreamingQueryResults extends AbstractLuceneQueryResults {
	/** the callback collector */
	protected AllDocsCollector allDocs = null;
	
	public StreamingQueryResults(IndexSearcher searcher, String queryString, AllDocsCollector allDocs) {
		super(searcher,queryString);
		this.allDocs = allDocs;
	}
	
	public void close() {
		super.close();
		allDocs.close();
		allDocs = null;
	}

	/** cached collectors provide their own pages, others use the default paging */
	public LuceneQueryPage fetchPage(int page) throws TeamRepositoryException {
		// Cached collectors get a CachedLuceneQueryPage bound to these results, while any other
		// collector type falls back to the inherited paging.
		if (allDocs instanceof CachedAllDocsCollector) {
			return new CachedLuceneQueryPage(this, page);
		} else {
			return super.fetchPage(page);
		}
	}
	
	public Iterator<LuceneHit> iterator(int current) {
		return null;
	}

	public int length() {
		return allDocs.length();
	}

	public void write(OutputStream os, ISearchContext context) throws IOException, TeamRepositoryException {
		// nothing
	}

	public void writePage(int page, OutputStream os) {
		// nothing
	}
}
