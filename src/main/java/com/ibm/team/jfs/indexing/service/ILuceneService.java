/*
 * Declares the operations on the Lucene text indexes. Each is addressed by the int handle that
 * registerIndex returns. The groups are: service start and stop, connection state, writes and
 * persisting, reads through an IndexReader, per-index indexing rules, merging and version
 * upgrades, and zip backups.
 */
package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.internal.MergeIndexService;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.resource.IResource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.IndexReader;

/**
 * The Lucene text indexes. An index is addressed by the handle returned by
 * {@link #registerIndex(String, String)}; its history index is that handle plus one.
 */
public interface ILuceneService {

	/** Who persists: NORMAL waits for the backup lock, SEARCH skips if it is held, BACKUP already holds it. */
	enum ActionType {
		NORMAL, SEARCH, BACKUP
	}

	/**
	 * The returned handle is the int index argument the other methods take.
	 */
	int registerIndex(String consumerName, String consumerIndexRoot);

	void startService();
	void stopService();

	boolean cannotConnect(int index);
	void connect(int index);
	boolean isConnectableIndexes(int index);
	void disconnect(int index);
	void forceCannotConnect(boolean cannotConnect, int index);
	void prepareReindex(int index);
	void prepareIndexForReconnection(int index);
	void reset(int index);

	/**
	 * The write methods take the handle last. Only persist takes an ActionType, which sets how it
	 * deals with the backup lock.
	 */
	void add(FieldCollector fieldCollector, IResource resource, int index);
	void delete(String uri, int index);
	void deleteAny(String resourceUri, int index);
	void deleteAllInside(String storageAreaURL, int index);
	void persist(int index, ActionType callerAction);
	void setLastProcessedTimestamp(long lastProcessedTimestamp, List<String> lastProcessedURIs, int index);

	/**
	 * These take the reader as an argument, for example one obtained from getIndexReader, instead
	 * of only the handle.
	 */
	boolean exists(String resourceURI, IndexReader indexReader, int index);
	boolean isReferenced(String resourceURI, IndexReader indexReader, int index);
	IndexReader getIndexReader(int index) throws IOException;
	int getMaxFieldLength(int index);
	long getIndexSize(int index);
	IndexStoreInfo findLastProcessedTimestamp(int index);
	String findIndexRepositoryRootId(int index);
	/**
	 * This is the only lookup here addressed by an index directory path rather than a handle.
	 */
	IndexStoreInfo getIndexStoreInfo(String indexDir);
	void diagnose(int index, DiagnosticResult diagnostic);

	DefaultTextIndexing getDefaultTextIndexingRuleForContentType(String contentType, String appId, int index);
	RdfRuleProperty[] getRdfRuleProperties(String namespace, String appId, int index);
	TextRuleProperty[] getTextRuleProperties(String namespace, String contentType, String appId, int index);

	/**
	 * Merging and version upgrades work on MergeIndexService.IndexInfo descriptions, not handles,
	 * and report their outcome as a boolean.
	 */
	boolean mergeIndex(MergeIndexService.MergedIndexInfo mergedIndexInfo, MergeIndexService.IndexInfo targetIndex, List<MergeIndexService.IndexInfo> indexesToMerge) throws IOException;
	boolean updateIndexVersion(MergeIndexService.IndexInfo indexInfo) throws IOException;
	/**
	 * The backup writes into the caller's zip stream. The same backupId links this call to
	 * getBackupIndexSize and clearBackup for one backup.
	 */
	void backupIndexes(ZipOutputStream zipOut, int index, Map<String, Long> backupIndexProgressMap, String backupId) throws IOException;
	long getBackupIndexSize(int index, String backupId) throws IOException;
	void clearBackup(int index, String backupId) throws IOException;
}
