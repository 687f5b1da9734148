/*
 * Rewrites the stored index version of an existing Lucene index without touching its other
 * documents. updateIndexVersion first reads the index-info document through a read-only reader to
 * capture its timestamp and URIs, then closes that reader. Only if such a document exists does it
 * open a writer, delete that document and store a replacement carrying the new version and the
 * captured values. It then rewrites the property file, changing only the version and reading the
 * other four values back from the same manager. Lock removal and writer closing follow the same
 * pattern as in the merger.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.MergeIndexService;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;

public class LuceneIndexUpdater {

	private LuceneService luceneService;

	public LuceneIndexUpdater(LuceneService luceneService) {
		this.luceneService = luceneService;
	}

	public final boolean updateIndexVersion(MergeIndexService.IndexInfo indexInfo,
			float indexVersion) throws IOException {

		IndexWriter writer = null;
		try {
			File dir = indexInfo.directory;
			Directory directory= FSDirectory.open(dir, new SimpleFSLockFactory());
			// Any existing write lock is removed forcibly, which assumes no other writer is active
			// on this index.
			if (IndexWriter.isLocked(directory)) {
				IndexWriter.unlock(directory);
			}

			// get last processed timestamp for the existing index
			Term timestampTerm = new Term(JFSConstants.JAZZ_INDEX_INFO_TEXT,
					JFSConstants.JAZZ_INDEX_INFO_TEXT);
			String timestampString = null;
			String[] uris = null;
			// The read-only reader is closed in the finally block below before any writer is
			// opened.
			IndexReader indexReader = IndexReader.open(directory, true); // openReadOnly

			TermDocs docs = indexReader.termDocs(timestampTerm);
			boolean hasExistingDocument = false; // document representing the timestamp
			try {
				// If several index-info documents exist, the loop keeps the values of the last one
				// it visits; the delete below removes all of them.
				while (docs.next()) {
					int docNumber = docs.doc();
					Document doc = indexReader.document(docNumber);
					timestampString = doc.get(JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT);
					uris = doc.getValues(JFSConstants.JAZZ_LAST_PROCESSED_URI_TEXT);
					hasExistingDocument = true;
				}
			} finally {
				docs.close();
				indexReader.close();
			}
			
			// Without an existing index-info document, no writer is opened and only the property
			// file is rewritten.
			if (hasExistingDocument) {
				JFSAnalyzer analyzer = new JFSAnalyzer();
				analyzer.setLocaleService(this.luceneService
						.getService(ILocaleService.class));
				// A reader has just opened this directory, so an index exists and create is false
				// here.
				boolean create = !IndexReader.indexExists(directory);
				writer = new IndexWriter(directory, analyzer, create,
						IndexWriter.MaxFieldLength.LIMITED);
				writer.setUseCompoundFile(this.luceneService.useCompoundFile);
				writer.setMergeFactor(this.luceneService.mergeFactor);
				writer.setMaxBufferedDocs(this.luceneService.maxBufferedDocs);
				writer.setMaxFieldLength(this.luceneService.maxFieldLength);

				// Deleting and committing first, then updateDocument deleting by the same term,
				// leaves exactly one index-info document.
				writer.deleteDocuments(timestampTerm);
				writer.commit();

				// create a single document with the last processed timestamp
				Document timestampDocument = new Document();
				timestampDocument.add(new Field(JFSConstants.JAZZ_INDEX_INFO_TEXT,
						JFSConstants.JAZZ_INDEX_INFO_TEXT, Field.Store.YES,
						Field.Index.NOT_ANALYZED));
				// The version is stored as String.valueOf(float); for example, 3.0f becomes "3.0".
				timestampDocument.add(new Field(JFSConstants.JAZZ_INDEX_VERSION_TEXT, String
						.valueOf(indexVersion), Field.Store.YES, Field.Index.NOT_ANALYZED));
				// The timestamp and URI fields are copied only if the old document had them, so a
				// document lacking them stays without them.
				if (timestampString != null) {
					timestampDocument.add(new Field(
					        JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT,
					        timestampString, Field.Store.YES, Field.Index.NOT_ANALYZED));
				}
				if (uris != null) {
					for (String uri : uris) {
						timestampDocument.add(new Field(
						        JFSConstants.JAZZ_LAST_PROCESSED_URI_TEXT, uri,
						        Field.Store.YES, Field.Index.NOT_ANALYZED));
					}
				}
				writer.updateDocument(timestampTerm, timestampDocument);
				writer.commit();
			}

			try {
				IndexPropertyManager indexPropertyManager = new IndexPropertyManager(dir
						.getAbsolutePath(), this.luceneService.getLog());
				// Only INDEX_VERSION changes; the other four values are read from the same manager
				// and written back as they were. An IndexPropertyException on the read or the
				// write is ignored, and the method still returns true.
				indexPropertyManager
						.writePropertyValues(new IIndexPropertyManager.IndexProperty[] {
								IIndexPropertyManager.IndexProperty.INDEX_LAST_PERSISTED,
								IIndexPropertyManager.IndexProperty.INDEX_VERSION,
								IIndexPropertyManager.IndexProperty.INDEX_SIZE,
								IIndexPropertyManager.IndexProperty.PUBLIC_URL,
								IIndexPropertyManager.IndexProperty.INDEX_REPOSITORY_ROOT_ID },
								new String[] {
										indexPropertyManager
												.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_LAST_PERSISTED),
										String.valueOf(indexVersion),
										indexPropertyManager
												.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_SIZE),
										indexPropertyManager
												.readPropertyValue(IIndexPropertyManager.IndexProperty.PUBLIC_URL),
										indexPropertyManager
												.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_REPOSITORY_ROOT_ID) });
			} catch (IIndexPropertyManager.IndexPropertyException e) {
				// ignore
			}

			return true;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}

	}
}
