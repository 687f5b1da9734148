/*
 * Merges one or more on-disk Lucene indexes into a target index. It also rewrites the single
 * index-info document, which records the last processed timestamp and URIs. The public merge opens
 * the target directory, clears any write lock, and opens a writer configured from the shared
 * LuceneService settings. It then copies each source index in with addIndexes and deletes every
 * index-info document before saveLastProcessedTimestamp adds a fresh one. Index properties are
 * then written beside the index, and any failure there is swallowed. The writer is closed in a
 * finally block whether or not the merge succeeds.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.MergeIndexService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;

public class LuceneIndexMerger {

	private LuceneService luceneService;

	public LuceneIndexMerger(LuceneService luceneService) {
		this.luceneService = luceneService;
	}

	public final boolean merge(MergeIndexService.MergedIndexInfo mergedIndexInfo, MergeIndexService.IndexInfo targetIndex,
			List<MergeIndexService.IndexInfo> indexesToMerge) throws IOException {

		IndexWriter writer = null;
		try {
			File destDir = targetIndex.directory;
			// Any existing write lock on the target is forcibly removed so the IndexWriter below
			// can be created; this assumes no other writer is working on the directory at the same
			// time.
			Directory destDirectory= FSDirectory.open(destDir, new SimpleFSLockFactory());
			if (IndexWriter.isLocked(destDirectory)) {
				IndexWriter.unlock(destDirectory);
			}
			JFSAnalyzer analyzer = new JFSAnalyzer();
			analyzer.setLocaleService(this.luceneService
					.getService(ILocaleService.class));
			// create is true only when the target holds no index yet, so an existing target is
			// appended to rather than wiped.
			boolean create = !IndexReader.indexExists(destDirectory);
			writer = new IndexWriter(destDirectory, analyzer, create,
					IndexWriter.MaxFieldLength.LIMITED);
			writer.setUseCompoundFile(this.luceneService.useCompoundFile);
			writer.setMergeFactor(this.luceneService.mergeFactor);
			writer.setMaxBufferedDocs(this.luceneService.maxBufferedDocs);
			writer.setMaxFieldLength(this.luceneService.maxFieldLength);

			// Sources are added in list order. An empty list leaves the target's documents as they
			// were, but the index-info document is still replaced.
			for (MergeIndexService.IndexInfo indexToMerge : indexesToMerge) {
				merge(indexToMerge.directory.getAbsolutePath(), writer);
			}

			// Delete all timestamp documents, including those copied in
			// from the source indexes by writer.addIndexes
			Term timestampTerm = new Term(JFSConstants.JAZZ_INDEX_INFO_TEXT,
					JFSConstants.JAZZ_INDEX_INFO_TEXT);
			writer.deleteDocuments(timestampTerm);
			// The delete is committed first. updateDocument in saveLastProcessedTimestamp deletes
			// by the same term again before adding, so one index-info document remains afterwards.
			writer.commit();

			saveLastProcessedTimestamp(writer, destDir,
					mergedIndexInfo.lastProcessedTimestamp,
					mergedIndexInfo.lastProcessedTimestampURIs);

			return true;
		} finally {
			if (writer != null) {
				writer.close();

			}
		}
	}

	/**
	 * Opens the source path as a Lucene directory and appends all of its documents to the shared
	 * writer. It always returns true; errors surface only as IOException.
	 */
	private final boolean merge(String srcIndex, IndexWriter writer) throws IOException {
		File srcDir= new File(srcIndex);
		Directory srcDirectory= FSDirectory.open(srcDir, new SimpleFSLockFactory());
		writer.addIndexes(new Directory[] { srcDirectory });

		return true;
	}

	/**
	 * The marker field's name and value are both JAZZ_INDEX_INFO_TEXT, which is the term used to
	 * find and replace this document. All fields are NOT_ANALYZED so the exact-term lookup
	 * matches, and each URI becomes its own stored value of one field.
	 */
	private void saveLastProcessedTimestamp(IndexWriter writer, File destDir,
			long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs)
			throws IOException {
		// create a single document with the last processed timestamp
		Document timestampDocument = new Document();
		timestampDocument.add(new Field(JFSConstants.JAZZ_INDEX_INFO_TEXT,
				JFSConstants.JAZZ_INDEX_INFO_TEXT, Field.Store.YES, Field.Index.NOT_ANALYZED));
		timestampDocument.add(new Field(JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT,
				String.valueOf(lastProcessedTimestamp), Field.Store.YES, Field.Index.NOT_ANALYZED));
		timestampDocument.add(new Field(JFSConstants.JAZZ_INDEX_VERSION_TEXT, String
				.valueOf(AbstractIndexAgent.INDEX_VERSION), Field.Store.YES, Field.Index.NOT_ANALYZED));
		for (String uri : lastProcessedTimestampURIs) {
			timestampDocument.add(new Field(JFSConstants.JAZZ_LAST_PROCESSED_URI_TEXT, uri,
					Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		Term timestampTerm = new Term(JFSConstants.JAZZ_INDEX_INFO_TEXT,
				JFSConstants.JAZZ_INDEX_INFO_TEXT);
		writer.updateDocument(timestampTerm, timestampDocument);
		writer.commit();

		// save the index properties manually if possible
		int indexSize = writer.numDocs();
		// indexSize comes from numDocs after the commit, so it counts live documents including the
		// new index-info document.
		String indexRepositoryRootId = this.luceneService.getRepositoryRootId();
		// A property write failure is ignored, so merge still returns true even if the property
		// file was not updated.
		try {
			IndexPropertyManager indexPropertyManager = new IndexPropertyManager(destDir
					.getAbsolutePath(), this.luceneService.getLog());
			// The two arrays are parallel: the value at position i belongs to the property at
			// position i, so both must be edited together. The timestamp is formatted as RFC 3339
			// from milliseconds since the epoch.
			indexPropertyManager.writePropertyValues(new IIndexPropertyManager.IndexProperty[] {
					IIndexPropertyManager.IndexProperty.INDEX_LAST_PERSISTED, IIndexPropertyManager.IndexProperty.INDEX_VERSION,
					IIndexPropertyManager.IndexProperty.INDEX_SIZE, IIndexPropertyManager.IndexProperty.PUBLIC_URL,
					IIndexPropertyManager.IndexProperty.INDEX_REPOSITORY_ROOT_ID }, new String[] {
					DateUtils.formatTimeRFC3339(new Date(lastProcessedTimestamp)),
					String.valueOf(AbstractIndexAgent.INDEX_VERSION), String.valueOf(indexSize),
					this.luceneService.getJtsJPIUriRoot(), indexRepositoryRootId });
		} catch (IIndexPropertyManager.IndexPropertyException e) {
			// ignore
		}
	}
}
