/*
 * Wraps a Lucene top-docs collector so that only documents inside the visible configuration scope
 * and the requested baselines reach it. Lucene calls setNextReader for each index segment before
 * collect, and that call keeps the reader used to load each document's uri. Scoring, ordering and
 * the final topDocs and total hit count all come from the wrapped collector.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;

public class TopScoreDocCollectorWrapper extends Collector {

	TopDocsCollector<ScoreDoc> collector;
	protected IndexReader reader;
	ISearchContext context;
	IVVCQueryFilterExecutor qfExecutor = null;
	Baselines baselines;
	
	public TopScoreDocCollectorWrapper(TopDocsCollector<ScoreDoc> collector, ISearchContext context, List<String> vvcConfigs, Baselines baselines) {
		this.collector = collector;
		this.context = context;
		this.baselines = baselines;
		if(vvcConfigs != null) {
			try {
				// If the filter executor can't be obtained, the error is logged and qfExecutor
				// stays null, so collect does no scope check.
				qfExecutor = context.getIInternalVVCConfigurationCacheService().getQueryFilterExecutor(vvcConfigs, IInternalVVCConfigurationCacheService.QueryExecutorContext.TEXT);
			} catch (TeamRepositoryException e) {
				context.getLog().error(e);
			}
		}
	}

	public TopDocs topDocs() {
		return collector.topDocs();
	}

	public int getTotalHits() {
		return collector.getTotalHits();
	}

	/**
	 * doc is an id within the reader set by the latest setNextReader, so the uri is loaded from
	 * that reader.
	 */
	public void collect(int doc) throws IOException {
		try {
			if(qfExecutor != null) {
				final Document document = reader.document(doc);
				String docURI = document.get("uri"); //$NON-NLS-1$
				
				if (!qfExecutor.checkQueryScopeFor(context.getRepositoryURL() + docURI)) {
					return;	// doc is not part of visible scope
				}
			}
		} catch (TeamRepositoryException e) {
			// A scope check that throws is logged and the document is left out.
			context.getLog().error(e);
			return;
		}
		if (baselines != null && !baselines.includes(reader.document(doc).get("uri"))) { //$NON-NLS-1$
			return;	// doc is not a revision of the baselines searched
		}
		collector.collect(doc);
		
	}

	public boolean acceptsDocsOutOfOrder() {
		return collector.acceptsDocsOutOfOrder();
	}

	public void setScorer(Scorer scorer) throws IOException {
		collector.setScorer(scorer);
	}
	
	/**
	 * Keeps the segment reader for collect to load documents from, then passes the same reader and
	 * base to the wrapped collector.
	 */
	public void setNextReader(IndexReader reader, int docBase) throws IOException {
		this.reader = reader;
		collector.setNextReader(reader, docBase);
	}
}
