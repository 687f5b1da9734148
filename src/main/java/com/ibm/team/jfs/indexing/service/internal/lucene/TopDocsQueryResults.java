/*
 * Exposes a Lucene TopDocs result as query results, iterating hits in score order and turning each
 * into a LuceneHit. The iterator reads from the shared topDocs field. When it walks past what has
 * been fetched, it re-runs the stored query and filter with a larger hit count and replaces
 * topDocs for all later calls. Hits whose uri the baselines exclude are skipped, and the reported
 * length is the search's total hit count.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class TopDocsQueryResults extends AbstractLuceneQueryResults {
				
	/** Inner class for iterating through the top docs */
	class TopDocsQueryResultsIterator extends AbstractLuceneQueryResults.AbstractLuceneQueryResultsIterator {
		public TopDocsQueryResultsIterator(int current) {
			super(current);
		}
		
		public LuceneHit next() {
			LuceneHit next = null;
			try {
				//  first search does not return all !!
				do {
					if (current >= topDocs.scoreDocs.length) {
						// When the index passes the fetched hits, the search is repeated asking
						// for twice the current index; for example, with 10 hits fetched and
						// current at 10, it asks for 20.
						topDocs = searcher.search(query, filter, current * 2);
					}
					
					// retrieve the corresponding document
					ScoreDoc hit = topDocs.scoreDocs[current];
					Document doc = searcher.doc(hit.doc);
					
					String configError = null;
					String syntaxError = null;
					if (errorsRequested) {
						configError = doc.get("configError"); //$NON-NLS-1$
						syntaxError = doc.get("syntaxError"); //$NON-NLS-1$
					}
					String baseURI = doc.get("uri"); //$NON-NLS-1$
					if(baselines == null || baselines.includes(baseURI)) {
						next = new LuceneHit(baseURI, doc.get("frontSideUri"), hit.score, configError, syntaxError); //$NON-NLS-1$
						break;
					}
					// A hit outside the baselines is skipped, and if hasNext then reports nothing
					// more, the loop ends with next still null.
					++current;
				} while (hasNext());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This moves past the returned hit, since break leaves current pointing at it.
			++current;
			return next;
		}
	}
	
	TopDocs topDocs = null;
	Query query = null;
	Filter filter = null;
	boolean errorsRequested = false;
	Baselines baselines;
	
	public TopDocsQueryResults(IndexSearcher searcher, String queryString, Query query, TopDocs topDocs, Filter filter, boolean errorsRequested, Baselines baselines) {
		super(searcher, queryString);
		this.query = query;
		this.topDocs = topDocs;
		this.filter = filter;
		this.errorsRequested = errorsRequested;
		this.baselines = baselines;
	}
	
	public void close() {
		super.close();
		topDocs = null;
	}
	
	public Iterator<LuceneHit> iterator(int current) {
		return new TopDocsQueryResultsIterator(current);
	}
	
	public int length() {
		return topDocs.totalHits;
	}

	public void writePage(int page, OutputStream os) {
		// nothing
	}
}
