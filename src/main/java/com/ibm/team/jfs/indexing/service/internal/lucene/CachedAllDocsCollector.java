/*
 * Collects every accepted Lucene hit as an Atom entry into cached content, starting a new cached
 * content each time a page fills. Hits are first filtered by configuration scope and by baselines,
 * and error fields are read only when requested. The hit count is derived from the number of pages
 * and the count on the last page. writePage copies one stored page back out, and close expires
 * everything cached.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

@SuppressWarnings("restriction")
public class CachedAllDocsCollector extends AllDocsCollector {
    private int hitNumber = 0;
    /**
     * Index in this list equals the page number, so writePage can fetch a page directly.
     */
    private ArrayList<CachedContent> cachedContents = new ArrayList<CachedContent>();
    private OutputStream outputStream;
    private ICachedContentService cachedContentService;

    public CachedAllDocsCollector(IndexSearcher searcher, String queryStr, ISearchContext context,
            int pageSize, boolean errorsRequested, ICachedContentService cachedContentService, Baselines baselines, List<String> vvcConfigs) {
        super(context, errorsRequested, baselines, vvcConfigs);
        results = new CachedQueryResults(searcher, queryStr, this);
        results.setPageSize(pageSize);
        this.cachedContentService = cachedContentService;
    }

    @Override
    public void close() {
        Iterator<CachedContent> iterator = cachedContents.iterator();
        while (iterator.hasNext()) {
            CachedContent cachedContent = iterator.next();
            // Expiring releases the cached pages, so writePage must not be called after close.
            cachedContent.expired();
        }
    }

    @Override
    public void collect( int doc) {
        try {
            Document document = reader.document(doc);
        	// The scope check uses the repository URL joined to the document's stored uri.
        	if (qfExecutor != null) {
            	String uri = document.get("uri");
				if (!qfExecutor.checkQueryScopeFor(context.getRepositoryURL() + uri)) {
					return;
				}
			}
            String configError = null;
            String syntaxError = null;
            if (errorsRequested) {
                configError = document.get("configError"); //$NON-NLS-1$
                syntaxError = document.get("syntaxError"); //$NON-NLS-1$
            }
            String uri = document.get("uri"); //$NON-NLS-1$
            if (baselines == null || baselines.includes(uri)) {
                // A new cached content opens for the first accepted hit and after each full page.
                // For example, with a page size of 2, hits 1 and 2 fill page 0, and hit 3 opens
                // page 1 with hitNumber reset to 0.
                if (cachedContents.isEmpty() || hitNumber == results.getPageSize()) {
                    // each page of hits goes into its own cached content
                    hitNumber = 0;
                    try {
                        CachedContent cachedContent = cachedContentService.createCachedContent(-1);
                        cachedContents.add(cachedContent);
                        outputStream = cachedContent.getOutputStream();
                    } catch (IOException e) {
                        context.getLog().warn(Messages.getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e); //$NON-NLS-1$
                    }
                }
            	results.write(outputStream, uri, UUID.generate().getUuidValue(), document.get("frontSideUri"), //$NON-NLS-1$
            			scorer.score(), configError, syntaxError, context);
            } else {
            	return;
            }
        } catch (IOException e) {
            context.getLog().warn(Messages.getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e); //$NON-NLS-1$
            return;
        } catch (TeamRepositoryException e) {
            context.getLog().warn(Messages.getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e); //$NON-NLS-1$
            return;
        }
        // only a written hit counts; a full page is closed, the next hit opens another
        if (++hitNumber == results.getPageSize()) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // ignore - nothing to do here.
            }
        }
    }

    @Override
    public void doneCollecting() {
        // Closes the last, possibly partial page. A null stream means no hit was accepted.
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
            outputStream = null;
        } catch (IOException e) {
            // ignore - nothing to do here.
        }
    }

    @Override
    public int length() {
        int pageSize = results.getPageSize();
        // For example, a page size of 10 with 3 pages and 4 hits on the last gives 24. A full last
        // page keeps hitNumber equal to the page size, so 2 full pages give 20.
        return cachedContents.isEmpty() ? 0 : (cachedContents.size() - 1) * pageSize + hitNumber;
    }

    @Override
    public void writePage(int page, OutputStream os) {
        // An out-of-range page number throws IndexOutOfBoundsException. A copy failure is only
        // printed, and the input stream is always closed.
        CachedContent cachedContent = cachedContents.get(page);
        InputStream inputStream = cachedContent.getInputStream();
        try {
            StreamUtil.copyAllBytes(inputStream, os);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
