/*
 * Presents a Lucene search result, held either as an AllDocsCollector or as Hits, as a cacheable,
 * pageable result set. Each constructor sets only one of the two, and the methods check the
 * collector first and fall back to Hits. Pages from fetchPage and the iterators read the outer
 * searcher and result fields as they are at call time. They yield LuceneHit objects built from
 * each document's uri and frontSideUri fields and its score. close releases the searcher, so it
 * should come after all pages and iterators are finished.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.cache.service.ICacheableQueryResults;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;

public class LuceneQueryResults implements ICacheableQueryResults<ILuceneQueryPage> {

	/**
	 * Walks a window of result positions that begins at the given index. maxLength caps how many
	 * hits it yields, and -1 means no cap.
	 */
	private class LuceneQueryResultsIterator implements Iterator<LuceneHit> {

		private IndexSearcher searcher = null;	
		private AllDocsCollector results = null;
		private Hits hits = null;
		private int current = 0;
		private int maxLength;
		private int start = 0;

		public LuceneQueryResultsIterator(IndexSearcher searcher, AllDocsCollector results) {
			// The two-argument constructors start at position 0 with a window of 100 hits.
			this(searcher, results, 0, 100);
		}

		public LuceneQueryResultsIterator(IndexSearcher searcher, AllDocsCollector results, int current, int maxLength) {
			this.searcher = searcher;	
			this.results = results;
			this.current = current;
			this.start = current;
			this.maxLength = maxLength;
		}

		public LuceneQueryResultsIterator(IndexSearcher searcher, Hits hits) {
			this(searcher, hits, 0 ,100);
		}

		public LuceneQueryResultsIterator(IndexSearcher searcher, Hits hits, int current, int maxLength) {
			this.searcher = searcher;	
			this.hits = hits;
			this.current = current;
			this.start = current;
			this.maxLength = maxLength;
		}

		public boolean hasNext() {
			if (results != null) {
				if (current < results.length() && !atMax()) {
					return true;
				}
				return false;
			} else {
				if (current < hits.length() && !atMax()) {
					return true;
				}
				return false;
			}
		}

		/**
		 * Counts the hits yielded since start. For example, start 200 with maxLength 100 stops
		 * after position 299 even if more results exist.
		 */
		private boolean atMax() {
			if (maxLength == -1) {
				return false;
			} else {
				if ((current - start) == maxLength) {
					return true;
				}
				return false;
			}
		}

		/**
		 * If reading the document throws IOException, the error is printed and null is returned,
		 * but the position still advances so iteration goes on.
		 */
		public LuceneHit next() {
			LuceneHit _next = null;
			try {
				if (results != null) {
					Document doc = searcher.doc(results.id(current));				
					_next = new LuceneHit(doc.get("uri"), //$NON-NLS-1$
							doc.get("frontSideUri"), //$NON-NLS-1$
							results.score(current));
				} else {
					Document doc = searcher.doc(hits.id(current));				
					_next = new LuceneHit(doc.get("uri"), //$NON-NLS-1$
							doc.get("frontSideUri"), //$NON-NLS-1$
							hits.score(current));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			current++;
			return _next;
		}

		public void remove() {
			throw new IllegalStateException("May not remove a hit from the Lucene results collection."); //$NON-NLS-1$
		}		
	}

	private String searchLabel = "Lucene search"; //$NON-NLS-1$
	private String consumerKey;
	private String userId;

	protected IndexSearcher searcher = null;	
	protected AllDocsCollector results = null;
	protected Hits hits = null;
	/**
	 * Default window for iterator(); setPageSize caps it at 512.
	 */
	private int pageSize = 100;

	public LuceneQueryResults(IndexSearcher searcher, AllDocsCollector hits) {
		this.searcher = searcher;		
		this.results = hits;
	}

	public LuceneQueryResults(IndexSearcher searcher, Hits hits) {
		this.searcher = searcher;
		this.hits = hits;
	}

	public boolean allowsRemoteCaching() {
		return false;
	}

	/**
	 * Drops both result references before closing the searcher. An IOException on close is
	 * printed, not rethrown.
	 */
	public void close() {
		results = null;
		hits = null;
		try {
			searcher.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void expired() {
		close();
	}

	public ILuceneQueryPage fetchPage(final int startIndex, final int requestedPageSize) throws TeamRepositoryException {
		return new ILuceneQueryPage() {

			// Returns -1 once this page reaches the end. With 250 results, start 200 and size 100,
			// remaining is -50, so -1; with 400 results it is 300.
			public int getNextStartPosition() {
				int remaining = 0;
				if (results != null) {
					remaining = results.length() - (startIndex + requestedPageSize);
				} else {
					remaining = hits.length() - (startIndex + requestedPageSize);
				}
				if (remaining <= 0)
					return -1;
				return startIndex + requestedPageSize;
			}

			public int getResultSize() {             
				return results != null ? results.length() : hits.length();
			}

			// Shrinks the last page to what is left: 250 results from start 200 gives 50 rather
			// than 100.
			public int getSize() {	
				int i = getResultSize()-startIndex;
				if (i < requestedPageSize) {
					return i;
				} else {
					return requestedPageSize;
				}
			}

			public int getStartPosition() {
				return startIndex;
			}

			public boolean hasNext() {
				if (getNextStartPosition() >= 0)
					return true;
				else
					return false;
			}

			public Iterator<LuceneHit> iterator() {
				if (results != null) {
					return new LuceneQueryResultsIterator(searcher, results, startIndex, requestedPageSize);
				} else {
					return new LuceneQueryResultsIterator(searcher, hits, startIndex, requestedPageSize);	
				}
			}
		};
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getProviderName() {
		return this.getClass().getSimpleName();
	}

	public String getQueryDisplayLabel() {
		return searchLabel;
	}

	/**
	 * Starts at position 0 and uses the current page size as the window, so it yields at most that
	 * many hits.
	 */
	public Iterator<?> iterator() {
		if (results != null) {
			return new LuceneQueryResultsIterator(searcher, results, 0, pageSize);
		} else {
			return new LuceneQueryResultsIterator(searcher, hits, 0, pageSize);
		}
	}

	public int length() {
		if (results != null) {
			return results.length();
		} else {
			return hits.length();
		}
	}

	/**
	 * Values above 512 are clamped to 512. Smaller values are kept as given, including -1, which
	 * lets iterator() run to the end.
	 */
	public void setPageSize(int pageSize) {	
		if (pageSize > 512) {
			this.pageSize = 512;
		} else {
			this.pageSize = pageSize;
		}
	}

	public void setQueryDisplayLabel(String searchLabel) {
		this.searchLabel = searchLabel;

	}

	public String getConsumerKey() {
		return this.consumerKey;
	}

	public String getUser() {
		return this.userId;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public void setUser(String user) {
		this.userId = user;		
	}
}
