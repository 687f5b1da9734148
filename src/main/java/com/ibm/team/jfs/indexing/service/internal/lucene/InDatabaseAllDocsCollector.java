/*
 * Streams each matching Lucene hit into temporary cached content, starting a new chunk every
 * pageSize hits, so that each chunk holds one result page. When collecting ends, the
 * InDatabaseQueryResults built in the constructor saves a header resource and then each chunk as a
 * numbered page. That results object also asks this collector for the hit count, which comes from
 * the number of chunks and the hits in the last one.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

public class InDatabaseAllDocsCollector extends AllDocsCollector {
	/**
	 * Hits written to the current chunk, from 0 to pageSize; it is reset only when the next hit
	 * opens a new chunk, so a full last page still counts pageSize.
	 */
	private int hitNumber= 0;
	private ArrayList<CachedContent> cachedContents= new ArrayList<CachedContent>();
	/**
	 * -1 until computed; after doneCollecting it holds the final count, because cachedContents is
	 * dropped then.
	 */
	private int length= -1;
	private OutputStream outputStream;
	private ICachedContentService cachedContentService;

	public InDatabaseAllDocsCollector(IndexSearcher searcher, String queryStr, String userId, String consumerKey, ISearchContext context, int pageSize, 
			boolean errorsRequested, ICachedContentService cachedContentService, Baselines baselines,
			IHttpResourceServiceInternal resourceService, Log logger, List <String> vvcConfigs) {
		super(context, errorsRequested, baselines, vvcConfigs);
		this.results= new InDatabaseQueryResults(searcher, queryStr, this, userId, consumerKey, pageSize, 
				resourceService, logger);
		this.cachedContentService= cachedContentService;
	}

	@Override
	public void close() {
	}

	/**
	 * A hit is skipped when it is outside the query scope (checked on the repository URL plus its
	 * stored uri) or outside the baselines. Write failures are logged and the hit is not counted.
	 */
	@Override
	public void collect(int doc) {
		try {
			Document document= this.reader.document(doc);
			if (this.qfExecutor != null) {
				String uri= document.get("uri"); //$NON-NLS-1$
				if (!this.qfExecutor.checkQueryScopeFor(this.context.getRepositoryURL() + uri))
					return;
			}
			String configError= null;
			String syntaxError= null;
			if (this.errorsRequested) {
				configError= document.get("configError"); //$NON-NLS-1$
				syntaxError= document.get("syntaxError"); //$NON-NLS-1$
			}
			String uri= document.get("uri"); //$NON-NLS-1$

			if (this.baselines == null || this.baselines.includes(uri)) {
				// A chunk is opened for the first accepted hit and after every full page; the
				// previous chunk's stream was already closed when its page filled.
				if (this.cachedContents.isEmpty() || this.hitNumber == this.results.getPageSize()) {
					this.hitNumber= 0;
					try {
						CachedContent cachedContent= this.cachedContentService.createCachedContent(-1L);
						this.cachedContents.add(cachedContent);
						this.outputStream= cachedContent.getOutputStream();
					} catch (IOException e) {
						this.context.getLog().warn(Messages.getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e); //$NON-NLS-1$
					}
				}
				// Each written hit gets a freshly generated UUID value and the scorer's current
				// score.
				this.results.write(this.outputStream, uri, UUID.generate().getUuidValue(),
						document.get("frontSideUri"), this.scorer.score(), configError, syntaxError, this.context); //$NON-NLS-1$
			} else {
				return;
			}
		} catch (IOException e) {
			this.context.getLog().warn(Messages.getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e); //$NON-NLS-1$
			return;
		} catch (TeamRepositoryException e) {
			this.context.getLog().warn(Messages.getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e); //$NON-NLS-1$
			return;
		}
		// only a written hit counts; a full page is closed, the next hit opens another
		if (++this.hitNumber == this.results.getPageSize()) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				// don't care
			}
		}
	}

	/**
	 * With no stream, no hit was ever written, so no header or pages are saved.
	 */
	@Override
	public void doneCollecting() {
		if (this.outputStream == null)
			return;
		try {
			this.outputStream.close();
			this.outputStream= null;
		} catch (IOException e) {
			// don't care
		}
		// saveInfo must run while cachedContents is still set, because it asks the results object
		// for the length, which calls back into computeLength here. It also sets the header that
		// savePage attaches each page to.
		InDatabaseQueryResults inDatabaseQueryResults= (InDatabaseQueryResults)this.results;
		inDatabaseQueryResults.saveInfo();
		int page= 0;
		for (CachedContent cachedContent : this.cachedContents) {
			inDatabaseQueryResults.savePage(page++, cachedContent);
			cachedContent.expired();
		}
		// Computed before cachedContents is cleared, which leaves later length calls using the
		// stored value.
		this.length= computeLength();
		this.cachedContents= null;
	}

	private int computeLength() {
		int pageSize= this.results.getPageSize();
		// With page size 20, three chunks and 5 hits in the last one, the length is 2*20+5=45.
		return this.cachedContents.isEmpty() ? 0 : (((this.cachedContents.size()-1)*pageSize) + this.hitNumber);
	}

	@Override
	public int length() {
		if (this.length == -1) {
			this.length= computeLength();
		}
		return this.length;
	}

	@Override
	public void writePage(int page, OutputStream os) {
		// not implemented
	}
}
