/*
 * Collects search hits and writes each one to an output stream as soon as it is found, instead of
 * keeping them for paging. The constructor creates a StreamingQueryResults that calls back into
 * this collector for its length. Each collect call checks the document against the configuration
 * scope and the baselines, then hands it to results.write along with the shared output stream. The
 * paging and close hooks are left empty because nothing is held back.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

public class StreamingAllDocsCollector extends AllDocsCollector {
	private OutputStream outputStream;
	private int length = 0;
	
	public StreamingAllDocsCollector(IndexSearcher searcher, String queryStr, ISearchContext context, OutputStream outputStream, boolean errorsRequested, Baselines baselines, List<String> vvcConfigs) {
		super(context, errorsRequested, baselines, vvcConfigs);
		this.outputStream = outputStream;
		results = new StreamingQueryResults(searcher, queryStr, this);
		results.setPageSize(-1);
	}
	
	public void close() {
		// nothing
	}

	public void collect(int doc) {
		try {
			final Document document = reader.document(doc);
			if(qfExecutor != null) {
				String docURI = document.get("uri"); //$NON-NLS-1$
				if (!qfExecutor.checkQueryScopeFor(context.getRepositoryURL() + docURI)) {
					return;	// doc is not part of visible scope
				}
			}
			
			// The count is taken after the scope check but before the baselines check, so a
			// document the baselines exclude still adds to length.
			length++;
			String configError = null;
			String syntaxError = null;
			if (errorsRequested) {
				configError = document.get("configError"); //$NON-NLS-1$
				syntaxError = document.get("syntaxError"); //$NON-NLS-1$
			}
			String baseURI = document.get("uri"); //$NON-NLS-1$
			if(baselines == null || baselines.includes(baseURI)) {
				// Each written hit gets a newly generated UUID and the scorer's current score for
				// this document.
				results.write(outputStream, baseURI, UUID.generate().getUuidValue(), document.get("frontSideUri"), scorer.score(), configError, syntaxError, context); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// A failure reading or writing one document is logged as a warning and that document
			// is dropped, while collection goes on with the next one.
			context.getLog().warn(Messages.getServerString("StreamingAllDocsCollector.ExceptionReportingResults"), e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			context.getLog().warn(Messages.getServerString("StreamingAllDocsCollector.ExceptionReportingResults"), e); //$NON-NLS-1$
		}
	}

	public void doneCollecting() {
		// nothing
	}

	public int length() {
		return length;
	}

	public void writePage(int page, OutputStream os) {
		// nothing
	}
}
