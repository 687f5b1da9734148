/*
 * Base for Lucene collectors that gather every matching document, not just the top hits, into an
 * AbstractLuceneQueryResults. It records the current reader and scorer for subclasses, and can
 * prepare a configuration query filter that subclasses use to drop documents outside the requested
 * configurations. Subclasses implement collection, paging, length and cleanup.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

@SuppressWarnings("restriction")
public abstract class AllDocsCollector extends Collector {
    protected IndexReader reader;
    protected AbstractLuceneQueryResults results;
    protected ISearchContext context;
    protected boolean errorsRequested;
    protected Baselines baselines;
    protected Scorer scorer;
    protected IVVCQueryFilterExecutor qfExecutor = null;

    public AllDocsCollector(ISearchContext context, boolean errorsRequested, Baselines baselines, List<String> vvcConfigs) {
        this.context = context;
        this.errorsRequested = errorsRequested;
        this.baselines = baselines;
        if (vvcConfigs != null) {
        	try {
        		// A filter is built only when configurations are given. A failure is logged and
        		// leaves qfExecutor null, so subclasses then skip scope filtering.
        		qfExecutor = context.getIInternalVVCConfigurationCacheService().getQueryFilterExecutor(vvcConfigs, IInternalVVCConfigurationCacheService.QueryExecutorContext.TEXT);
        	} catch (TeamRepositoryException e) {
        		context.getLog().error(e);
        	}
        }
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        // Hit order does not matter to these collectors, so Lucene may deliver documents in any
        // order.
        return true;
    }
    public abstract void close();

    public abstract void doneCollecting();

    public AbstractLuceneQueryResults getResults() {
        return results;
    }

    public abstract int length();

    @Override
    public void setNextReader(IndexReader reader, int docBase) throws IOException {
        // The docBase is ignored because subclasses resolve doc ids through this per-segment
        // reader.
        this.reader = reader;
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {
        this.scorer = scorer;
    }

    public abstract void writePage(int page, OutputStream os);
}
