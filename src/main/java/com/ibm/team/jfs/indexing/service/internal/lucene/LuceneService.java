/*
 * Keeps a set of Lucene full-text indexes and serves index writes, rule lookups, searches and
 * backups against them. Slots come in live/history pairs handed out by registerIndex, and callers
 * pass the slot number to every public method. Each inner Index owns one IndexWriter and
 * Directory. It connects lazily through checkAndConnect, which checks permissions, the public URL,
 * the index version and the cluster storage lock; each failure sets a bit flag that diagnose later
 * turns into messages. Writes only bump a change counter. persist stores a metadata document
 * holding the last processed timestamp and URIs, commits, and updates index.properties. Searches
 * hold the index's disconnect read lock and persist first unless the caller's cache timestamp is
 * fresh. Backups pin the last commit in getBackupIndexSize, stream its files in backupIndexes, and
 * release it in clearBackup, keyed by backup id.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.hp.hpl.jena.tdb.base.file.Location;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.cache.service.ICacheableQueryResults;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.cache.service.IQueryResultsCache;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.common.JFSIndexLock;
import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.jfs.indexing.service.DefaultTextIndexing;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.TextRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.MergeIndexService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.indexing.service.internal.text.TextIndexingProblemHandler;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.ServiceTemporaryUnavailableException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.UnusableIndicesException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IServerConfigurationService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.eclipse.core.runtime.Path;

/**
 * Configuration is read in activate, and each slot's Index is created by registerIndex; the
 * indexes array holds the slots, and most methods go through getIndex or getConnectedIndex to
 * reach them.
 */
public class LuceneService extends AbstractService implements ILuceneService {
	/**
	 * Pairs the id passed to SnapshotDeletionPolicy.snapshot with the commit it pinned, so
	 * clearBackup can release the snapshot under the same id that getBackupIndexSize used.
	 */
	class IndexCommitPair {
		String snapshotId;
		IndexCommit indexCommit;

		IndexCommitPair(String snapshotId, IndexCommit indexCommit) {
			this.snapshotId = snapshotId;
			this.indexCommit = indexCommit;
		}

		public String getSnapshotId() {
			return this.snapshotId;
		}

		public IndexCommit getIndexCommit() {
			return this.indexCommit;
		}
	}

	/**
	 * Per-slot state. writer and storageDirectory are non-null only between open and close;
	 * connect, disconnect, persist, reset and ensureConnected synchronize on the Index so these
	 * transitions do not interleave.
	 */
	private class Index {

		/**
		 * Set by open and cleared by close; add, delete and the other write paths reach it only
		 * after getConnectedIndex has confirmed the connection.
		 */
		IndexWriter writer;
		Directory storageDirectory;
		/**
		 * The deletion policy given to the current writer; getBackupIndexSize snapshots through it
		 * so a commit's files outlive later commits until clearBackup releases it. It is replaced
		 * on each open.
		 */
		SnapshotDeletionPolicy cachedSnapshot;

		/**
		 * Backup id to pinned commit; a concurrent map because backupIndexes and clearBackup read
		 * it without holding the Index monitor.
		 */
		Map<String, IndexCommitPair> indexCommitMap = new ConcurrentHashMap<String, LuceneService.IndexCommitPair>();

		/**
		 * Incremented by changed() after each write, reset to 0 by a successful commit and by
		 * open; persist commits only while it is positive.
		 */
		int changeSinceCommitCount;

		/**
		 * The consumer index root the index location is resolved against.
		 */
		String consumerIndexRoot;

		/**
		 * The name of the index directory, used to resolve the index location.
		 */
		String locationName;

		/**
		 * The absolute path of the lucene index.
		 */
		String location;

		/**
		 * The name of the index, used for the persist statistics counter.
		 */
		String indexName;

		/**
		 * <code>true</code> if connected to the indexing service.
		 */
		boolean connected = false;

		/**
		 * <code>true</code> if there's a problem with the index that cannot be
		 * corrected automatically.
		 */
		boolean connectionProblem = false;

		/**
		 * <code>true</code> if the client asked this index not to connect.
		 */
		boolean forceCannotConnect = false;

		/**
		 * An integer holding bit flags to indicate what connection problem
		 * (ie. {@link #connectionProblem}) was detected<br>
		 * <table>
		 * <tr>
		 * <td>0x1</td>
		 * <td>indexes have incorrect file permissions</td>
		 * </tr>
		 * <tr>
		 * <td>0x2</td>
		 * <td>public URL has changed</td>
		 * </tr>
		 * <tr>
		 * <td>0x4</td>
		 * <td>indexes too recent</td>
		 * </tr>
		 * <tr>
		 * <td>0x8</td>
		 * <td>storage locked</td>
		 * </tr>
		 * <tr>
		 * <td>0x10</td>
		 * <td>server not gracefully shutdown last time</td>
		 * </tr>
		 * </table>
		 */
		int connectionProblemFlag = ConnectionProblem.NoProblem;
		/**
		 * Created on first use by getPersistCounter.
		 */
		IIntegralRangeCounter persistCounter = null;
		/**
		 * The time (since January 1, 1970, 00:00:00 GMT) where the index was
		 * last persisted.
		 * <br>0 indicates it as never been persisted in this session.
		 */
		long lastPersistedTimestamp = 0;
		/**
		 * The last of the processed resource URIs at the time of the last persist.
		 * <br>Empty indicates it as never been persisted in this session.
		 */
		String lastPersistedTimestampURI = ""; //$NON-NLS-1$
		/**
		 * The time (since January 1, 1970, 00:00:00 GMT) of the last Jazz resource processed.
		 * <br>0 indicates that no resources were processed in this session.
		 */
		long lastProcessedTimestamp = 0;
		/**
		 * The resource URIs collected by the last Jazz resources processed.
		 * <br>Empty indicates that no resources were processed in this session.
		 */
		List<String> lastProcessedTimestampURIs = new ArrayList<String>(3);
		
		/**
		 * Fair read-write lock: searches hold the read side for the whole query and disconnect
		 * holds the write side, so closing the writer and directory waits for in-flight searches
		 * and new searches wait for the close.
		 */
		ReadWriteLock disconnectLock = new ReentrantReadWriteLock(true);
		/**
		 * Serializes persist with backup streaming: NORMAL persists block on it, SEARCH persists
		 * give up when it is held, and backupIndexes holds it while copying files.
		 */
		ReentrantLock backupLock = new ReentrantLock();

		Index(String consumerIndexRoot, String locationName, String indexName) {
			this.consumerIndexRoot = consumerIndexRoot;
			this.locationName = locationName;
			this.indexName = indexName;
		}

		/**
		 * The INDEX_VERSION property read by the last checkAndConnect; diagnose shows it next to
		 * the agent's version.
		 */
		String indexVersion;
		/**
		 * Created once, on the first checkAndConnect, for the resolved location.
		 */
		IIndexPropertyManager indexPropertyManager = null;

		/**
		 * Runs the full check and opens the writer; whether it worked is seen afterwards in
		 * connected and connectionProblem.
		 */
		void connect() {
			checkAndConnect(false);
		}

		/**
		 * Runs the same checks without opening a writer. Connected indexes return early, so the
		 * close() inside checkAndConnect only affects an index that is not connected.
		 */
		boolean isConnectableIndexes() {
			return checkAndConnect(true);
		}

		/**
		 * Checks in this order: permissions, public URL, stored index version, then storage lock
		 * during open. Each failure sets connectionProblem and a flag bit, and logs only the first
		 * time that bit is set, so repeated reconnection attempts do not flood the log. It returns
		 * true with connected still false for a check-only call, or when forceCannotConnect is
		 * set.
		 */
		synchronized boolean checkAndConnect(boolean checkOnly) {

			if (this.connected) {
				return true;
			}

			// One-element array used as an out parameter: IndexLocationUtil sets slot 0 to whether
			// the location can be read and written.
			boolean[] readWritePermissable = new boolean[1];
			try {
				// The canonical form is preferred so the marker files and the cluster lock taken
				// here match what disconnect later uses; if canonicalisation throws, the absolute
				// path is used instead.
				this.location = new File(getIndexLocation(readWritePermissable)).getCanonicalPath();
			} catch (IOException e) {
				this.location = new File(getIndexLocation(readWritePermissable)).getAbsolutePath();
			}
			// Kept across reconnections, so a later location change would still use the manager
			// built for the first path.
			if (this.indexPropertyManager == null) {
				this.indexPropertyManager = new IndexPropertyManager(this.location, getLog());
			}

			/**
			 * Permissions Check
			 */
			if (!readWritePermissable[0]) {
				// The permission message is logged once per flag; the flag stays set until a
				// successful open or prepareIndexForReconnection clears it.
				if ((this.connectionProblemFlag & ConnectionProblem.ReadWritePermisssions) == 0) {
					String msg = Messages.getServerString("LuceneService.LiveIndexPermissions"); //$NON-NLS-1$
					getLog().error(NLS.bind(msg, this.location));
					this.connectionProblemFlag |= ConnectionProblem.ReadWritePermisssions;
				}
				this.connectionProblem = true;
				return false;
			}

			/**
			 * Public URL && Index Version Check
			 */
			try {
				// On a fresh index publicUrlChanged stores the current root and returns null, so
				// the first connection always passes this check.
				String previousPublicUrl = publicUrlChanged();
				if (previousPublicUrl != null) {
					if ((this.connectionProblemFlag & ConnectionProblem.PublicUrlChanged) == 0) {
						String msg = Messages.getServerString("LuceneService.PublicUrlChanged"); //$NON-NLS-1$
						getLog().error(NLS.bind(msg, this.location, new Object[] { previousPublicUrl, getJtsJPIUriRoot() }));
						this.connectionProblemFlag |= ConnectionProblem.PublicUrlChanged;
					}
					this.connectionProblem = true;
					return false;
				}

			} catch (IIndexPropertyManager.IndexPropertyException e) {
				this.connectionProblem = true;
				this.connectionProblemFlag |= ConnectionProblem.ReadWritePermisssions;
				return false;
			}

			try {
				// Kept for diagnose; indexVersionAhead reads the same property again and writes
				// the current version when none is stored.
				this.indexVersion = this.indexPropertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_VERSION);

				// Stops an older server from opening an index whose stored version is greater than
				// AbstractIndexAgent.INDEX_VERSION.
				if (indexVersionAhead()) {
					this.connectionProblem = true;
					this.connectionProblemFlag |= ConnectionProblem.IndexVersionAhead;
					return false;
				}
			} catch (IIndexPropertyManager.IndexPropertyException e) {
				this.connectionProblem = true;
				this.connectionProblemFlag |= ConnectionProblem.ReadWritePermisssions;
				return false;
			} catch (NumberFormatException e) {
				this.connectionProblem = true;
				this.connectionProblemFlag |= ConnectionProblem.IndexVersionAhead;
				return false;
			}

			// close the previous instance of writer
			close();

			// With checkOnly the method stops here and reports that the checks passed without
			// opening anything.
			if (!checkOnly) {
				try {
					open();
				} catch (StorageLockedException e) {
					if ((this.connectionProblemFlag & ConnectionProblem.StorageLocked) == 0) {
						String msg = Messages.getClientString("LuceneService.DiagnosticStorageLocked"); //$NON-NLS-1$
						getLog().error(NLS.bind(msg, this.location));
						this.connectionProblemFlag |= ConnectionProblem.StorageLocked;
					}
					this.connectionProblem = true;
					return false;
				} catch (IOException e) {
					if ((this.connectionProblemFlag & ConnectionProblem.ReadWritePermisssions) == 0) {
						getLog().error(Messages.getServerString("LuceneService.ErrorInitiliazingLucene"), e); //$NON-NLS-1$
						this.connectionProblemFlag |= ConnectionProblem.ReadWritePermisssions;
					}
					this.connectionProblem = true;
					return false;
				}
				// A successful open clears every earlier flag, including URL and version bits from
				// failed attempts.
				this.connectionProblem = false; // We got it!
				this.connectionProblemFlag = ConnectionProblem.NoProblem;
				
				// The storage was opened successfully and is closed again right away; true is
				// returned because the checks passed, but connected stays false, so
				// ensureConnected and getConnectedIndex still fail.
				if (this.forceCannotConnect) {
					// The client asked this index not to connect!
					close();
					return true;
				}
				
				// connected is set before the shutdown marker is examined, so a marker left by an
				// earlier session only adds a warning flag and does not block the connection.
				this.connected = true;

				/**
				 * Server not gracefully shutdown last time
				 */
				File lock = new File(this.location + File.separator + SHUTDOWN_MARKER_FILE);
				// The shutdown marker is created on connect and deleted by disconnect, so finding
				// it here means the previous session never reached disconnect. It is flagged only
				// when HttpIndexingService enables the corruption message.
				if (lock.exists()) {
					if (HttpIndexingService.isPossibleCorruptionMessageEnabled) {
						this.connectionProblemFlag |= ConnectionProblem.NotGraceFullyShutdown;
						String msg = Messages.getClientString("LuceneService.DiagnosticServerNotGracefullyShutdown"); //$NON-NLS-1$
						getLog().warn(NLS.bind(msg, this.location));
					}

				} else {
					try {
						// If the marker cannot be created the failure is only logged, and the next
						// connect will not be able to detect an abrupt stop.
						lock.createNewFile();
					} catch (IOException e) {
						getLog().warn(e);
					}
				}
			}

			return true;
		}
		
		/**
		 * true disconnects at once and makes later connects close again straight after opening;
		 * false only clears the flag, and reconnection waits for the next connect call.
		 */
		public void forceCannotConnect(boolean cannotConnect) {
			// Client is asking to disconnect and to forbid index connection until reverted
			this.forceCannotConnect = cannotConnect;
			if (cannotConnect) {
				this.disconnect();
			}
		}
		
		/**
		 * Marks a pending change so the next persist commits; callers invoke it after writes to
		 * the writer.
		 */
		void changed() {
			this.changeSinceCommitCount++;
		}

		/**
		 * Closes the writer for the index, the storage.
		 */
		void close() {
			// Close errors are swallowed so both fields are still reset to null; open relies on
			// that to start from a clean state.
			if (this.writer != null) {
				try {
					this.writer.close();
				} catch (Throwable t) {
					// ignore
				}
				this.writer = null;
			}

			if (this.storageDirectory != null) {
				try {
					this.storageDirectory.close();
				} catch (Throwable t) {
					// ignore
				}
				this.storageDirectory = null;
			}
		}

		/**
		 * Wraps the commit in the sync marker. If the process dies mid-commit the marker stays on
		 * disk and findLastProcessedTimestamp reports CORRUPTED_DISK_INDEX. The marker is deleted
		 * only when this call created it, so a marker already on disk is left in place. On failure
		 * the error is logged and the counter is not reset, so the next persist tries again.
		 */
		void commit() {
			boolean markerCreated = createCrashMarkerFile(this.location);
			try {
				this.writer.commit();
				this.changeSinceCommitCount = 0;
			} catch (Exception e) {
				getLog().error(Messages.getServerString("LuceneService.ErrorCommittingLucene"), e); //$NON-NLS-1$
			}
			if (markerCreated) {
				deleteCrashMarkerFile(this.location);
			}
		}
		
		/**
		 * Purges the query results cache, then takes the write lock, which waits for searches
		 * holding the read lock. It then releases the cluster node lock, closes the storage and
		 * deletes the shutdown marker to record a clean disconnect.
		 */
		synchronized void disconnect() {
			if (!this.connected) {
				return;
			}

			// The purge happens before the write lock is taken and while connected is still true.
			IQueryResultsCache resultsCache = getService(IQueryResultsCache.class);
			resultsCache.purge();

			try {
				this.disconnectLock.writeLock().lock();

				this.connected = false;

				// In a cluster, the node lock that open took on this location is released, so
				// another node may lock it next.
				IDistributedOperationService distributedService = getService(IDistributedOperationService.class);
				if (distributedService.isInCluster()) {
					String currentNodeId = distributedService.humanReadableNodeId();
					try {
						JFSIndexLock.release(currentNodeId, this.location);
					} catch (IOException ioe) {
						getLog().error(ioe);
					}
				}

				close();

				// Only the live text index location gets the Windows garbage collection request;
				// the history index skips it.
				if ("jfs-textindex".equals(this.locationName)) { //$NON-NLS-1$
					String osName = System.getProperty("os.name"); //$NON-NLS-1$
					// Hack, on Windows make sure the files are closed by
					// requesting a GC.
					if (osName != null && osName.toLowerCase(Locale.ENGLISH).indexOf("win") != -1) { //$NON-NLS-1$
						System.gc();
					}
				}

				// Deleting the shutdown marker here is what lets the next connect treat this
				// session as gracefully stopped.
				File lock = new File(this.location + File.separator + SHUTDOWN_MARKER_FILE);
				if (lock.exists()) {
					lock.delete();
				}
			} finally {
				this.disconnectLock.writeLock().unlock();
			}
		}

		/**
		 * Locking depends on the caller: NORMAL blocks on backupLock, SEARCH returns at once if
		 * another thread holds it, and BACKUP neither locks nor unlocks. It then reconnects if
		 * needed (not for BACKUP), writes the metadata document when there is something new, and
		 * commits and updates index.properties when changes are pending.
		 */
		synchronized void persist(ActionType callerAction) {
			// backup callers already hold the backup lock; searches skip if another thread holds it
			switch(callerAction)
			{
			case NORMAL:
				this.backupLock.lock();
				break;
			case SEARCH:
				// A failed tryLock means a backup or another persist is running; the search goes
				// ahead on the last committed data.
				if (!this.backupLock.tryLock()) {
					// the current thread failed to lock and sudo-persist,
					//i.e. the other backup/search thread will do the job for it
					return;
				}
				break;
			}
			try {
				// reconnect if needed, except for a backup
				if (!this.connected) {
					// A backup does not reconnect a disconnected index; it returns without writing
					// or committing.
					if (callerAction == ActionType.BACKUP) {
						return;
					}
					connect();
					if (!this.connected) {
						return;
					}
				}
				// Example: processed and persisted timestamps are both 5000, no pending changes,
				// URIs [a, b], persisted URI a. The last URI b differs, so the metadata document
				// is rewritten. That write calls changed(), so the commit below runs and the
				// persisted URI becomes b. If the persisted URI were already b, nothing would be
				// written or committed.
				if (this.lastProcessedTimestamp == this.lastPersistedTimestamp &&
					this.changeSinceCommitCount <= 0) {
					// nothing special to persist, except maybe update the timestamp URI sequence number
					int size = this.lastProcessedTimestampURIs.size();
					String lastProcessedTimestampURI = size == 0 ? "" : this.lastProcessedTimestampURIs.get(size-1); //$NON-NLS-1$
					if(!this.lastPersistedTimestampURI.equals(lastProcessedTimestampURI)) 
					{
						//the URI is different
						saveLastProcessedTimestamp();
					}
				} else {
					// Record the last processed time to the index itself
					saveLastProcessedTimestamp();
				}
				// saveLastProcessedTimestamp calls changed(), so any metadata write above always
				// leads into this commit branch.
				if (this.changeSinceCommitCount > 0) {
					long t1 = System.currentTimeMillis();
					
					// Put a guard to make sure all pending changes are committed before to proceed with Backup.
					commit();
					try {
						long indexSize = getIndexSize();
						String repositoryRootId = getRepositoryRootId();
						// The five properties and five values are written as matching arrays in
						// the same order; a failure is ignored, and the in-memory persisted
						// markers below still advance.
						this.indexPropertyManager.writePropertyValues(new IIndexPropertyManager.IndexProperty[] { IIndexPropertyManager.IndexProperty.INDEX_LAST_PERSISTED, IIndexPropertyManager.IndexProperty.INDEX_VERSION, IIndexPropertyManager.IndexProperty.INDEX_SIZE, IIndexPropertyManager.IndexProperty.PUBLIC_URL, IIndexPropertyManager.IndexProperty.INDEX_REPOSITORY_ROOT_ID }, new String[] { DateUtils.formatTimeRFC3339(new Date(this.lastProcessedTimestamp)), String.valueOf(AbstractIndexAgent.INDEX_VERSION), String.valueOf(indexSize), getJtsJPIUriRoot(), repositoryRootId });
					} catch (IIndexPropertyManager.IndexPropertyException e) {
						//no matter
					}
					// The persisted markers advance after the commit attempt even if the commit
					// logged an error.
					this.lastPersistedTimestamp = this.lastProcessedTimestamp;
					int size = this.lastProcessedTimestampURIs.size();
					this.lastPersistedTimestampURI = size == 0 ? "" : this.lastProcessedTimestampURIs.get(size-1); //$NON-NLS-1$
					
					// The recorded time covers the commit and the properties write.
					updatePersistTime(System.currentTimeMillis() - t1);
				}
			} finally {
				// Matches the switch above: BACKUP never took the lock, so it must not release it.
				if(callerAction != ActionType.BACKUP) {
					this.backupLock.unlock();
				}
			}
		}

		/**
		 * Check whether the public URLs has changed, and set it the first time it is run.
		 * @throws IndexPropertyException 
		 */
		String publicUrlChanged() throws IIndexPropertyManager.IndexPropertyException {
			// Returns the stored URL when it differs from the current root, otherwise null. The
			// first call stores the current root. If the current root resolves to null while a URL
			// is stored, equals fails and the stored URL is returned as changed.
			String previousPublicUrl = this.indexPropertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.PUBLIC_URL);
			if (previousPublicUrl == null) {
				this.indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.PUBLIC_URL, getJtsJPIUriRoot());
				return null;
			}
			if (previousPublicUrl.equals(getJtsJPIUriRoot())) {
				return null;
			}
			return previousPublicUrl;
		}

		/**
		 * @return <code>true</code> if connected, <code>false</code> otherwise
		 */
		synchronized boolean ensureConnected() {
			// Tries one connect when disconnected and reports the result; callers treat false as
			// unusable, with the reason left in connectionProblemFlag.
			if (!this.connected) {
				connect();
				if (!this.connected) {
					return false;
				}
			}
			return true;
		}

		private String getIndexLocation(boolean[] readWritePermissable) {
			// Resolves consumerIndexRoot plus locationName through IndexLocationUtil and fills the
			// permission out parameter.
			return IndexLocationUtil.getInstance().getIndexLocation(this.consumerIndexRoot, this.locationName, getLog(), readWritePermissable);
		}

		int getIndexSize() {
			try {
				// The writer is copied to a local because close on another thread can set the
				// field to null; -1 signals disconnected or a read failure.
				IndexWriter immediateWriter = this.writer;
				if (immediateWriter == null)
					return -1;
				return immediateWriter.numDocs();
			} catch (IOException e) {
				return -1;
			}
		}

		String getIndexRepositoryRootId() {
			try {
				// Returns null when the property is missing or cannot be read.
				return this.indexPropertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_REPOSITORY_ROOT_ID);
			} catch (IIndexPropertyManager.IndexPropertyException e) {
				//no matter
			}
			return null;
		}

		private IIntegralRangeCounter getPersistCounter() {
			// The counter is created on first use with a category, this index's name and the
			// metric label, then reused.
			if (this.persistCounter == null)
				this.persistCounter = getCounterService().createIntegralRangeCounter("Lucene Text Index Statistics", this.indexName, "Persist (ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return this.persistCounter;
		}

		private boolean indexVersionAhead() throws IIndexPropertyManager.IndexPropertyException, NumberFormatException {
			// A missing version is written as the current one and passes. Otherwise the stored
			// string is parsed as a float, and NumberFormatException goes up to checkAndConnect.
			String previousIndexVersion = this.indexPropertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_VERSION);
			if (previousIndexVersion == null) {
				this.indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.INDEX_VERSION, String.valueOf(AbstractIndexAgent.INDEX_VERSION));
				return false;
			}

			float previous = Float.parseFloat(previousIndexVersion);

			// Only a stored version greater than the current one fails; older and equal versions
			// connect.
			if (AbstractIndexAgent.INDEX_VERSION < previous) {
				return true;
			}

			return false;
		}

		/**
		 * Opens a connection to the Lucene storage.
		 * 
		 * @throws IOException if an error was detected
		 * 
		 * @see #close()
		 */
		void open() throws IOException, StorageLockedException {
			// Opens the directory and creates a fresh index only when none exists there. For an
			// existing index in a cluster it first takes the node lock and throws
			// StorageLockedException if that fails. It then clears a leftover Lucene write lock,
			// builds the writer from the service settings and commits a new index at once.
			IDistributedOperationService distributedService;
			this.storageDirectory = openLuceneDirectory();

			// create a new index if none exists yet in the storage directory
			boolean create = !IndexReader.indexExists(this.storageDirectory);
			if (!create) {
				distributedService = LuceneService.this.getService(IDistributedOperationService.class);
				if (distributedService.isInCluster()) {
					String currentNodeId = distributedService.humanReadableNodeId();

					// On failure storageDirectory stays assigned; the next checkAndConnect closes
					// it before trying again.
					if (!JFSIndexLock.lock(currentNodeId, this.location)) {
						String msg = Messages.getClientString("LuceneService.DiagnosticStorageLocked"); //$NON-NLS-1$
						throw new StorageLockedException(NLS.bind(msg, this.location));
					}
					// The Lucene file lock can be left behind by a process that stopped without
					// closing its writer; here it is cleared after this node has taken the cluster
					// lock.
					if (IndexWriter.isLocked(this.storageDirectory)) {
						IndexWriter.unlock(this.storageDirectory);
					}
				} else {
					if (IndexWriter.isLocked(this.storageDirectory)) {
						IndexWriter.unlock(this.storageDirectory);
					}
				}
			}

			// The same locale service and CJK flag are applied to the query-time analyzer in the
			// search methods.
			JFSAnalyzer analyzer = new JFSAnalyzer();
			analyzer.setLocaleService(getService(ILocaleService.class));
			analyzer.setActivateCJKAnalyzer(LuceneService.this.activateCJKAnalyzer);
			// Create the index writer with the directory.
			// We create the Lucene index metadata the first time we
			// connect to the storage.
			SnapshotDeletionPolicy snapshotDeletionPolicy = new SnapshotDeletionPolicy(
					new KeepOnlyLastCommitDeletionPolicy());
			this.writer = new IndexWriter(this.storageDirectory, analyzer, create, snapshotDeletionPolicy,
					IndexWriter.MaxFieldLength.LIMITED);
			// Values come from activate; a configured maxfieldlen of -1 has already been turned
			// into Integer.MAX_VALUE.
			this.writer.setUseCompoundFile(LuceneService.this.useCompoundFile);
			this.writer.setMergeFactor(LuceneService.this.mergeFactor);
			this.writer.setMaxBufferedDocs(LuceneService.this.maxBufferedDocs);
			this.writer.setMaxFieldLength(LuceneService.this.maxFieldLength);
			if (create) {
				// An empty commit gives a new index a segments file, so the read-only readers
				// opened by searches and rule lookups succeed before the first persist.
				this.writer.commit();
			}
			this.cachedSnapshot = snapshotDeletionPolicy;
			this.changeSinceCommitCount = 0;
		}

		protected Directory openLuceneDirectory() throws IOException {
			// luceneDirectory may point to a directory under the temp dir instead of the
			// configured location.
			File luceneFilesysDirectory = luceneDirectory(this.location);
			return FSDirectory.open(luceneFilesysDirectory, new SimpleFSLockFactory());
		}

		public class StorageLockedException
			extends
				Exception
		{

			/**
			 * Thrown by open when the cluster lock is held by another node; checkAndConnect maps
			 * it to the StorageLocked flag.
			 */
			public StorageLockedException(String message) {
				super(message);
			}
		}

		/**
		 * <b>Super ugly</b> but required to reset the indexes
		 */
		synchronized void reset() {
			// Disconnects first so no writer holds the files, creates the sync marker, then hands
			// the directory and the marker name to IndexingContext.rmdir. Errors are logged, not
			// thrown.
			try {
				if (this.connected) {
					disconnect();
				}

				File dir = luceneDirectory(this.location);

				createCrashMarkerFile(this.location);
				IndexingContext.rmdir(dir, SYNC_MARKER_FILE);
			} catch (Exception e) {
				getLog().error(Messages.getServerString("LuceneService.ErrorResetingLuceneIndexes"), e); //$NON-NLS-1$
			}
		}

		void resetProperties() {
			try {
				// Writes null for the public URL and index version so that the next connect's
				// checks see no stored value and record the current ones.
				this.indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.PUBLIC_URL, null);
				this.indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.INDEX_VERSION, null);
			} catch (IIndexPropertyManager.IndexPropertyException e) {
				// no matter
			}
			// With all four markers reset, a persist that has no pending changes and no URIs
			// writes nothing.
			this.lastPersistedTimestamp = 0;
			this.lastPersistedTimestampURI = ""; //$NON-NLS-1$
			this.lastProcessedTimestamp = 0;
			this.lastProcessedTimestampURIs.clear();
		}

		private void saveLastProcessedTimestamp() {
			// The metadata document is identified by a term whose field and value are both
			// JAZZ_INDEX_INFO_TEXT. updateDocument deletes every match before adding, so one such
			// document remains after commit, and findLastProcessedTimestamp finds it by the same
			// term.
			Term timestampTerm = new Term(JFSConstants.JAZZ_INDEX_INFO_TEXT,
					JFSConstants.JAZZ_INDEX_INFO_TEXT);
			try {
				Document timestampDocument = new Document();

				// NOT_ANALYZED keeps the value as a single exact term, which the term lookups
				// depend on.
				timestampDocument.add(new Field(JFSConstants.JAZZ_INDEX_INFO_TEXT,
						JFSConstants.JAZZ_INDEX_INFO_TEXT, Field.Store.YES,
						Field.Index.NOT_ANALYZED));
				timestampDocument.add(new Field(JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT,
						String.valueOf(this.lastProcessedTimestamp), Field.Store.YES,
						Field.Index.NOT_ANALYZED));
				timestampDocument.add(new Field(JFSConstants.JAZZ_INDEX_VERSION_TEXT,
						String.valueOf(AbstractIndexAgent.INDEX_VERSION), Field.Store.YES,
						Field.Index.NOT_ANALYZED));
				// Each URI becomes its own field value in list order; Document.getValues returns
				// them in that order when read back.
				for(String uri : this.lastProcessedTimestampURIs) {
					timestampDocument.add(new Field(JFSConstants.JAZZ_LAST_PROCESSED_URI_TEXT,
						uri, Field.Store.YES,
						Field.Index.NOT_ANALYZED));
				}
				this.writer.updateDocument(timestampTerm, timestampDocument);
				// Counting this write ensures persist commits it.
				changed();
			} catch (IOException e) {
				getLog().error(Messages.getServerString("LuceneService.ErrorPersistingTimestamp"), e); //$NON-NLS-1$
			}
		}

		@Override
		public String toString() {
			// Prints a null location as <null> because location is unset until the first
			// checkAndConnect.
			StringBuffer buffer = new StringBuffer(10);
			String loc = this.location;
			if (loc == null)
				loc = "<null>"; //$NON-NLS-1$
			buffer.append("Location:").append(loc); //$NON-NLS-1$
			return buffer.toString();
		}

		void updatePersistTime(long totalms) {
			// Records one persist duration in milliseconds in this index's range counter.
			getCounterService().updateIntegralRangeCounter(getPersistCounter(), totalms);
		}
	}

	// The name of the synch marker files to indicate that the disk index is currently being updated
	// If the server is hard killed, the index may be corrupted. So the file is checked for,
	// and if it is found the index is reported as corrupted.
	static final String SYNC_MARKER_FILE = "jfs-sync.lock"; //$NON-NLS-1$

	// The name of the shutdown marker file to indicate if the server was gracefully shutdown.
	// On connect the file is created. On disconnect the file is deleted.
	static final String SHUTDOWN_MARKER_FILE = "jfs-shutdown-sync.lock"; //$NON-NLS-1$

	/**
	 * Configuration keys read in activate, except the query time threshold, which the search
	 * methods read on each query.
	 */
	public static final String CFG_USE_ALL_DOCS = "lucene.alldocscollector.enabled"; //$NON-NLS-1$	

	public static final String CFG_QUERY_TIME_THRESHOLD = "lucene.query.log.time.threshold"; //$NON-NLS-1$

	public static final String CFG_MERGE_FACTOR = "lucene.mergefactor"; //$NON-NLS-1$
	
	public static final String CFG_MAX_BUFFERED_DOCS = "lucene.maxbuffereddocs"; //$NON-NLS-1$
	
	public static final String CFG_MAX_FIELD_LEN = "lucene.maxfieldlen"; //$NON-NLS-1$

	public static final String CFG_ACTIVATE_CJK_ANALYZER = "lucene.cjk.analyzer.enabled"; //$NON-NLS-1$
	
	/**
	 * Set only by activate; when true, searchHttp uses an all-docs collector instead of the
	 * top-score collector unless pages go to the database.
	 */
	protected boolean useAllDocCollector = false;

	protected boolean activateCJKAnalyzer = false;
	
	/**
	 * A handle for the private live index
	 */
	public static final int PRIVATE_LIVE_INDEX = 0;

	/**
	 * A handle for the private history index
	 */
	public static final int PRIVATE_HISTORY_INDEX = 1;
	
	/*package*/ Index[] indexes = null;

	/**
	 * Writer defaults applied in open; activate can override the last three.
	 */
	protected boolean useCompoundFile = true;

	protected int mergeFactor = 2;
	
	protected int maxBufferedDocs = 1000;
	
	protected int maxFieldLength = 10000;
	
	/**
	 * Backup id to (absolute file path to length at sizing time); filled by getBackupIndexSize,
	 * read by backupIndexes, removed by clearBackup.
	 */
	private Map<String, Map<String, Long>> indexFileSizeCacheMaps = new ConcurrentHashMap<String, Map<String, Long>>();
	
	
	/**
	 * If the location exists but is a regular file, the index goes to jfs-textindex under
	 * java.io.tmpdir instead; a missing location is returned unchanged for Lucene to create.
	 */
	static File luceneDirectory(String location) {
		File luceneFilesysDirectory = new File(location);
		if (luceneFilesysDirectory.exists() && !luceneFilesysDirectory.isDirectory()) {
			// we cannot initalize the index in the original location our index
			// might be broken
			String tmp = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
			String sep = System.getProperty("file.separator"); //$NON-NLS-1$
			luceneFilesysDirectory = new File(tmp + sep + "jfs-textindex"); //$NON-NLS-1$
		}
		return luceneFilesysDirectory;
	}

	/**
	 * Absent properties keep the defaults. The two boolean options can only be switched on here,
	 * and a maxfieldlen of -1 becomes Integer.MAX_VALUE, meaning no limit.
	 */
	public void activate() {
		super.activate();
		
		Boolean useAllDocCollectorB = getBooleanConfigProperty(CFG_USE_ALL_DOCS);
		if (useAllDocCollectorB != null && useAllDocCollectorB) {
			this.useAllDocCollector = true;
		}

		Integer mergeFactorConfig = getIntegerConfigProperty(CFG_MERGE_FACTOR);
		if(mergeFactorConfig != null) {
			this.mergeFactor = mergeFactorConfig;
		}
		
		Integer maxBufferedDocsConfig = getIntegerConfigProperty(CFG_MAX_BUFFERED_DOCS);
		if(maxBufferedDocsConfig != null) {
			this.maxBufferedDocs = maxBufferedDocsConfig;
		}
		
		Integer maxFieldLengthConfig = getIntegerConfigProperty(CFG_MAX_FIELD_LEN);
		if(maxFieldLengthConfig != null) {
			this.maxFieldLength = maxFieldLengthConfig;
			if(this.maxFieldLength ==-1){
				this.maxFieldLength = Integer.MAX_VALUE;
			}
		}
	
		Boolean activateCJKAnalyzerConfig = getBooleanConfigProperty(CFG_ACTIVATE_CJK_ANALYZER);
		if(activateCJKAnalyzerConfig != null && activateCJKAnalyzerConfig) {
			this.activateCJKAnalyzer = true;
		}
	}

	/**
	 * Adds every document from the collector. A document rejected with CharConversionException is
	 * retried once with only its system-property fields, and dropped if that also fails. changed()
	 * is called once after the loop; any other exception stops the remaining documents and is
	 * logged with the resource URI.
	 */
	public void add(FieldCollector fieldCollector, IResource resource, int indexIndex) {
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return;

		try {
			IndexWriter writer = index.writer;

			for (Document document : fieldCollector.getDocuments()) {
				try {
					writer.addDocument(document);
				} catch (CharConversionException ce) {
					TextIndexingProblemHandler problemHandler = fieldCollector.getProblemHandler();
					if (problemHandler != null)
						problemHandler.handleSyntaxError(ce);
					// The problem handler hears about the first failure before the reduced
					// document is tried.
					document = removeNonSystemProperties(document, fieldCollector);
					try {
						writer.addDocument(document);
					} catch (CharConversionException ce2) {
						// Still having problem...
						// Ignore the jazz property document
					}
				}
			}
			index.changed();
		} catch (Exception e) {
			getLog().error(Messages.getServerString("LuceneService.ErrorSavingLuceneIndex") + resource.getUri(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Retrieves an index after making sure that it is connected.
	 * @param indexIndex the index index, in the range [0, indexes.length-1]
	 * @return the index if connected, <code>null</code> otherwise
	 */
	private Index getConnectedIndex(int indexIndex) {
		// Returns null both when the slot cannot connect and when it was forced not to connect;
		// callers treat null as a silent no-op.
		Index index = getIndex(indexIndex);
		if (!index.ensureConnected()) {
			return null;
		}
		return index;
	}
	
	public boolean cannotConnect(int index) {
		// Returns true only when a connect attempt fails with connectionProblem set. A forced
		// no-connect leaves connected and connectionProblem both false, so it returns false.
		if(!getIndex(index).connected) {
			// try connecting
			getIndex(index).connect();
			
			if(!getIndex(index).connected)
				return getIndex(index).connectionProblem;
		}
		
		return false;
	}
	
	public void connect(int indexIndex) {
		// Delegates to Index.connect; the outcome is read afterwards through cannotConnect or
		// diagnose.
		Index index = getIndex(indexIndex);
		index.connect();
	}
	
	public void forceCannotConnect(boolean cannotConnect, int index) {
		// Passing true disconnects the slot now; passing false only allows the next connect.
		getIndex(index).forceCannotConnect(cannotConnect);
	}
	
	public boolean isConnectableIndexes(int indexIndex) {
		// Runs the checks without opening a writer.
		Index index = getIndex(indexIndex);
		return index.isConnectableIndexes();
	}
	
	/**
	 * Creates the crash marker file.
	 * 
	 * @param location
	 */
	boolean createCrashMarkerFile(String location) {
		// create the crash marker in the Lucene index dir
		try {
			// The marker name is appended to the directory path taken from a Location built on the
			// index location. It returns true only when this call created the file; an existing
			// marker returns false, so commit leaves it in place. Any exception also returns
			// false.
			String path = new Location(location).getDirectoryPath();
			File syncMarker = new File(path + SYNC_MARKER_FILE);
			boolean created = syncMarker.createNewFile();
			if (!created) {
				getLog().debug("A Lucene sync marker file was already found. The index might be corrupted. It is recommended to force a reindex. "); //$NON-NLS-1$
			}
			return created;
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	/**
	 * Disconnects every slot, which also clears each forced no-connect, then drops the array;
	 * getIndex cannot be used again until registerIndex rebuilds it.
	 */
	@Override
	protected synchronized void deactivate() {
		if (this.indexes != null) {
			int length = this.indexes.length;
			for (int i = 0; i < length; i++) {	
				disconnect(i);
			}
			this.indexes = null;
		}
		getLog().debug("Lucene indexing service terminated."); //$NON-NLS-1$
		super.deactivate();
	}

	public void delete(String uri, int indexIndex) {
		// A disconnected slot that cannot reconnect makes the delete a silent no-op.
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return;
		deleteAll(uri, index);
	}

	/**
	 * @param uri
	 * @param index
	 */
	private void deleteAll(String uri, Index index) {
		// Deletes every document whose uri term equals the given string exactly; the deletion
		// stays buffered in the writer until the next commit.
		Term urlTerm = new Term("uri", uri); //$NON-NLS-1$

		try {
			IndexWriter writer = index.writer;
			writer.deleteDocuments(urlTerm);
			index.changed();
		} catch (IOException e) {
			getLog().error(Messages.getServerString("LuceneService.ErrorDeletingLuceneIndex") + uri, e); //$NON-NLS-1$
		}
	}

	/**
	 * Removes the storage area's own document by uri, then every document whose storageArea term
	 * matches the same URL; both deletions are counted as changes.
	 */
	public void deleteAllInside(String storageAreaURL, int indexIndex) {
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return;

		deleteAll(storageAreaURL, index);
		Term urlTerm = new Term("storageArea", storageAreaURL); //$NON-NLS-1$

		try {
			IndexWriter writer = index.writer;
			writer.deleteDocuments(urlTerm);
			index.changed();
		} catch (IOException e) {
			getLog().error(Messages.getServerString("LuceneService.ErrorDeletingLuceneStorageAreaIndex") + storageAreaURL, e); //$NON-NLS-1$
		}
	}

	/**
	 * Deletes the crash marker file.
	 * 
	 * @param indexLocation
	 */
	void deleteCrashMarkerFile(String indexLocation) {
		// Deletion failures are logged as warnings and not thrown, so commit continues.
		try {
			String path = new Location(indexLocation).getDirectoryPath();
			File syncMarker = new File(path + SYNC_MARKER_FILE);
			IndexingContext.delete(syncMarker);
		} catch (Exception e) {
			getLog().warn(Messages.getServerString("LuceneService.UnableTodeleteSyncMarker"), e); //$NON-NLS-1$
		}
	}

	public void diagnose(int indexIndex, DiagnosticResult diagnostic) {
		// Turns the flag bits into diagnostic entries: the error bits become errors, and the
		// not-gracefully-shutdown bit becomes a warning only when the server configuration asks
		// for the corruption check.
		Index index = getIndex(indexIndex);
		
		if (index.connectionProblemFlag != ConnectionProblem.NoProblem) {
			if ((index.connectionProblemFlag & ConnectionProblem.ErrorMask) != 0) {
				if ((index.connectionProblemFlag & ConnectionProblem.ReadWritePermisssions) != 0) {
					String msg = Messages.getClientString("LuceneService.DiagnosticIndexPermissions"); //$NON-NLS-1$
					diagnostic.error(NLS.bind(msg, index.location));
				}
				if ((index.connectionProblemFlag & ConnectionProblem.IndexVersionAhead) != 0) {
					String msg = Messages.getClientString("LuceneService.DiagnosticIndexVersionAhead"); //$NON-NLS-1$
					diagnostic.error(NLS.bind(msg, index.location, new Object[] { AbstractIndexAgent.INDEX_VERSION, index.indexVersion }));
				}
				if ((index.connectionProblemFlag & ConnectionProblem.PublicUrlChanged) != 0) {
					String msg = Messages.getClientString("LuceneService.DiagnosticPublicUrlChanged"); //$NON-NLS-1$
					try {
						// The public URL message reads the stored URL again; if that read fails
						// the message is skipped.
						diagnostic.error(NLS.bind(msg, index.location, new Object[] { index.publicUrlChanged(), getJtsJPIUriRoot() }));
					} catch (IIndexPropertyManager.IndexPropertyException e) {
						//no matter
					}
				}
				if ((index.connectionProblemFlag & ConnectionProblem.StorageLocked) != 0) {
					String msg = Messages.getClientString("LuceneService.DiagnosticStorageLocked"); //$NON-NLS-1$
					diagnostic.error(NLS.bind(msg, index.location));
				}
			}
			boolean checkServerKilled = HttpIndexingService.mustCheckPossibleIndexesCorruption(getService(IServerConfigurationService.class), getLog());
			if (
					(index.connectionProblemFlag & ConnectionProblem.NotGraceFullyShutdown) != 0 &&
					checkServerKilled &&
					(index.connectionProblemFlag & ConnectionProblem.NotGraceFullyShutdown) != 0) {
				String msg = Messages.getClientString("LuceneService.DiagnosticServerNotGracefullyShutdown"); //$NON-NLS-1$
				diagnostic.warn(NLS.bind(msg, index.location));
			}
		}
	}

	public void disconnect(int indexIndex) {
		Index index = getIndex(indexIndex);
		// Disconnects and then lifts any forced no-connect, so a later connect on this slot can
		// open it again.
		index.disconnect();
		index.forceCannotConnect(false);
	}

	private boolean errorsRequested(String queryString) {
		// True when the query names the syntaxError or the configError field.
		if (errorsRequested("syntaxError", queryString)) { //$NON-NLS-1$
			return true;
		} else {
			return errorsRequested("configError", queryString); //$NON-NLS-1$
		}
	}

	/**
	 * Looks only at the first occurrence of field followed by a colon. It counts when it starts
	 * the query, follows whitespace, or follows a query operator character that is not itself
	 * preceded by a backslash. Examples: syntaxError:x gives true; foo syntaxError:x gives true;
	 * (syntaxError:x gives true; \(syntaxError:x gives false; mysyntaxError:x gives false.
	 */
	private boolean errorsRequested(String errorField, String queryString) {
		int index = queryString.indexOf(errorField + ":"); //$NON-NLS-1$
		if (index < 1) {
			if (index == 0) {
				return true;
			}
			return false;
		}
		char previous = queryString.charAt(index - 1);
		switch (previous) {
		case '(':
		case ')':
		case '+':
		case '-':
		case '?':
		case '*':
		case ']':
		case '{':
		case '}':
		case '|':
		case '&':
		case '!':
		case '\\':
		case '"':
		case '~':
		case '[':
		case '^':
		case ':':
			// The index != 1 test keeps charAt(index - 2) from reading position -1 when the
			// operator is the first character.
			if (index != 1 && queryString.charAt(index - 2) == '\\') {
				return false;
			}
			return true;
		default:
			return Character.isWhitespace(previous);
		}
	}

	public boolean exists(String resourceURI, IndexReader indexReader, int indexIndex) {
		// The connection is only a precondition; the lookup uses the reader the caller passed in.
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return false;
		
		Term urlTerm = new Term("uri", resourceURI); //$NON-NLS-1$

		try {
			TermDocs docs = indexReader.termDocs(urlTerm);
			return docs.next();
		} catch (IOException e) {
			return false;
		}
	}

	public IndexStoreInfo findLastProcessedTimestamp(int indexIndex) {
		// The sync marker is checked before connecting, so a crash during commit is reported as
		// corruption even if the index would open.
		Index index = getIndex(indexIndex);
		File syncMarker = new File(index.location + "/" + SYNC_MARKER_FILE); //$NON-NLS-1$
		if (syncMarker.exists()) {
			// Index has been attempted to be persisted but got corrupted. Hard
			// kill or storage drive crash?
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}

		if (!index.ensureConnected()) {
			// index could not be connected
			return IndexStoreInfo.UNCONNECTABLE_INDEX;
		}
		
		Term timestampTerm = new Term(JFSConstants.JAZZ_INDEX_INFO_TEXT,
				JFSConstants.JAZZ_INDEX_INFO_TEXT);
		try {
			// A separate read-only reader sees only committed data, so timestamps not yet
			// persisted are not returned.
			IndexReader indexReader = IndexReader.open(index.storageDirectory, true);
			TermDocs docs = indexReader.termDocs(timestampTerm);
			try {
				if (!docs.next()) {
					// There is no timestamp in the index
					if (indexReader.numDocs() > 0) {
						// better rebuild: we have documents without timestamp
						return IndexStoreInfo.TIMESTAMP_MISSING_IN_INDEX;
					} else {
						// There is no index, no timestamp, no document.
						return IndexStoreInfo.EMPTY_DISK_INDEX;
					}
				} else {
					int docNumber = docs.doc();
					Document doc = indexReader.document(docNumber);

					String indexVersionString = doc.get(JFSConstants.JAZZ_INDEX_VERSION_TEXT);
					float indexVersion;
					try {
						// A document without a version field is read as version 0.
						indexVersion = (indexVersionString == null ? 0 : Float.parseFloat(indexVersionString));
					} catch (NumberFormatException e) {
						// Number is invalid meaning the index documents might
						// have been corrupted
						return IndexStoreInfo.CORRUPTED_DISK_INDEX;
					}
					// The difference between the current and last index
					// version
					int diff = (int) AbstractIndexAgent.INDEX_VERSION - (int) indexVersion;

					// Only report the stored index version without a timestamp
					// when the major index version grew by at least 1.
					if (indexVersion != AbstractIndexAgent.INDEX_VERSION && diff >= 1) {
						IndexStoreInfo info = new IndexStoreInfo();
						info.setIndexVersion(indexVersion);
						return info;
					}

					String timestampString = doc
							.get(JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT);
					String[] uris = doc
							.getValues(JFSConstants.JAZZ_LAST_PROCESSED_URI_TEXT);

					try {
						IndexStoreInfo info = new IndexStoreInfo();
						if (indexVersion != AbstractIndexAgent.INDEX_VERSION) {
							info.setIndexVersion(indexVersion);
						}

						// A missing timestamp field makes parseLong throw NumberFormatException,
						// which is reported as corruption.
						info.setLastProcessedTimestamp(Long.parseLong(timestampString));
						List<String> lastURIs = new ArrayList<String>(2);
						if (uris != null) {
							for (String uri : uris) {
								lastURIs.add(uri);
							}
						}
						info.setLastProcessedTimestampURIs(lastURIs);
						return info;
					} catch (NumberFormatException e) {
						// Number is invalid meaning the index documents
						// might have been corrupted
						return IndexStoreInfo.CORRUPTED_DISK_INDEX;
					}
				}
			} finally {
				// Both are closed on every return path; an IOException from closing goes to the
				// outer catch and reports corruption.
				docs.close();
				indexReader.close();
			}
		} catch (IOException e) {
			getLog().error(Messages.getServerString("LuceneService.ErrorRestoringTimestamp"), e); //$NON-NLS-1$
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}
	}

	public String findIndexRepositoryRootId(int indexIndex) {
		Index index = getIndex(indexIndex);
		// Read from index.properties without connecting; null when absent or unreadable.
		return index.getIndexRepositoryRootId();
	}

	ICounterService getCounterService() {
		// Looked up on each call.
		return getService(ICounterService.class);
	}

	/**
	 * Scans the rule documents for this content type, skipping those bound to another app id. The
	 * first document with all, elements or none wins; missing or other values are skipped. If none
	 * match the result is Elements. It returns null when disconnected or when any exception
	 * occurs.
	 */
	public DefaultTextIndexing getDefaultTextIndexingRuleForContentType(String contentType, String appId, int indexIndex) {
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return null;
		
		try {
			Term namespaceTerm = new Term(JFSConstants.JAZZ_ONLY_FOR_TYPE, contentType);
			IndexReader indexReader = IndexReader.open(index.storageDirectory, true);
			TermDocs docs = indexReader.termDocs(namespaceTerm);
			try {
				while (docs.next()) {
					int docNumber = docs.doc();
					Document doc = indexReader.document(docNumber);

					String ruleAppId = doc.get(JFSConstants.JAZZ_APP_ID);
					if (ruleAppId != null && !ruleAppId.equals(appId))
						continue;
					
					String defaultText = doc.get(JFSConstants.JAZZ_DEFAULT);
					if (defaultText == null)
						continue;

					if (defaultText.equals("all")) { //$NON-NLS-1$
						return DefaultTextIndexing.All;
					} else if (defaultText.equals("elements")) { //$NON-NLS-1$
						return DefaultTextIndexing.Elements;
					} else if (defaultText.equals("none")) { //$NON-NLS-1$
						return DefaultTextIndexing.None;
					}
				}

				return DefaultTextIndexing.Elements;
			} finally {
				try {
					docs.close();
				} catch (IOException e) {
					// ignore
				}
				try {
					indexReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		} catch (Exception e) {
			getLog().error(NLS.bind(Messages.getServerString("LuceneService.ErrorRetrievingDefaultTextIndexingRule"), contentType), e);
			return null;
		}
	}

	public IndexReader getIndexReader(int indexIndex) throws IOException {
		// The caller owns the returned read-only reader and must close it; it sees only committed
		// data.
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return null;
		
		return IndexReader.open(index.storageDirectory, true);
	}

	public long getIndexSize(int indexIndex) {
		// -1 means disconnected or unreadable; otherwise it is the writer's document count,
		// including uncommitted additions.
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return -1;
		
		return index.getIndexSize();
	}

	public int getMaxFieldLength(int indexIndex) {
		// -1 when the slot cannot connect.
		Index index = getConnectedIndex(indexIndex);
		if (index == null) {
			return -1;
		}
		
		return index.writer.getMaxFieldLength();
	}
	
	String getJtsJPIUriRoot() {
		// Null when the server has no public URI root or when mapping it throws.
		String newPublicUrl = getService(IServerDescriptionService.class).getPublicUriRoot();
		if (newPublicUrl != null) {
			try {
				return getService(IJPIMappingService.class).urlToJpi(newPublicUrl);
			} catch (TeamRepositoryException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * A rule document stores a property count in JAZZ_INDEX and per-property fields suffixed 0 to
	 * count-1. For example, a count of 2 reads the namespace, indexer, predicate and storage area
	 * fields suffixed 0 and 1. Only properties whose own namespace equals the requested one are
	 * returned. A non-numeric count falls to the outer catch and returns null.
	 */
	public RdfRuleProperty[] getRdfRuleProperties(String namespace, String appId, int indexIndex) {
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return null;
		
		try {
			Term namespaceTerm = new Term(JFSConstants.JAZZ_NAMESPACE, namespace);
			IndexReader indexReader = IndexReader.open(index.storageDirectory, true);
			TermDocs docs = indexReader.termDocs(namespaceTerm);
			List<RdfRuleProperty> properties = new ArrayList<RdfRuleProperty>();
			try {
				while (docs.next()) {
					int docNumber = docs.doc();
					Document doc = indexReader.document(docNumber);

					{ // Check the app id
						String ruleAppId = doc.get(JFSConstants.JAZZ_APP_ID);
						if (ruleAppId != null && !ruleAppId.equals(appId))
							continue;
					}
					
					String propertiesNum = doc.get(JFSConstants.JAZZ_INDEX);
					int length = (propertiesNum == null ? 0 : Integer.parseInt(propertiesNum));

					for (int i = 0; i < length; i++) {
						String ns = doc.get(JFSConstants.JAZZ_NAMESPACE + i);
						if (ns == null || !ns.equals(namespace)) {
							continue;
						}
						String indexer = doc.get(JFSConstants.JAZZ_INDEXER + i);
						String predicate = doc.get(JFSConstants.JAZZ_PREDICATE + i);
						String storageArea = doc.get(JFSConstants.JAZZ_STORAGE_AREA + i);

						properties.add(new RdfRuleProperty(predicate, indexer, storageArea));
					}
				}
				// An empty array, not null, means no matching rule.
				return properties.toArray(new RdfRuleProperty[properties.size()]);
			} finally {
				try {
					docs.close();
				} catch (IOException e) {
					// ignore
				}
				try {
					indexReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		} catch (Exception e) {
			getLog().error(NLS.bind(Messages.getServerString("LuceneService.ErrorRetrievingRdfRuleProperties"), namespace), e);
			return null;
		}
	}

	public String getRepositoryRootId() {
		// Delegates to the resource service.
		IHttpResourceServiceInternal service = getService(IHttpResourceServiceInternal.class);
		return service.getRepositoryRootId();
	}

	/**
	 * Like getRdfRuleProperties, but documents are also skipped when they are limited to another
	 * content type. Indexed properties without a match field are skipped, and name and weight may
	 * be null.
	 */
	public TextRuleProperty[] getTextRuleProperties(String namespace, String contentType, String appId, int indexIndex) {
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return null;
		
		try {
			Term namespaceTerm = new Term(JFSConstants.JAZZ_NAMESPACE, namespace);
			IndexReader indexReader = IndexReader.open(index.storageDirectory, true);
			TermDocs docs = indexReader.termDocs(namespaceTerm);
			List<TextRuleProperty> properties = new ArrayList<TextRuleProperty>();
			try {
				while (docs.next()) {
					int docNumber = docs.doc();
					Document doc = indexReader.document(docNumber);

					{ // Ensure the rule applies to our content-type
						String onlyForType = doc.get(JFSConstants.JAZZ_ONLY_FOR_TYPE);
						if (onlyForType != null && !onlyForType.equals(contentType))
							continue;
					}
					
					{ // Check the app id
						String ruleAppId = doc.get(JFSConstants.JAZZ_APP_ID);
						if (ruleAppId != null && !ruleAppId.equals(appId))
							continue;
					}
					
					String propertiesNum = doc.get(JFSConstants.JAZZ_INDEX);
					int length = (propertiesNum == null ? 0 : Integer.parseInt(propertiesNum));
					
					for (int i = 0; i < length; i++) {
						String match = doc.get(JFSConstants.JAZZ_MATCH + i);
						if (match == null) {
							continue;
						}
						String name = doc.get(JFSConstants.JAZZ_NAME + i);
						String weight = doc.get(JFSConstants.JAZZ_WEIGHT + i);
						
						properties.add(new TextRuleProperty(match, name, weight));
					}
				}
				return properties.toArray(new TextRuleProperty[properties.size()]);
			} finally {
				try {
					docs.close();
				} catch (IOException e) {
					// ignore
				}
				try {
					indexReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		} catch (Exception e) {
			getLog().error(NLS.bind(Messages.getServerString("LuceneService.ErrorRetrievingTextRuleProperties"), namespace), e);
			return null;
		}
	}

	public boolean storePagesInDb(int pageSize) {
		// True only when a page size was given, the server is in a cluster and it is not in
		// read-only mode. For example, a page size of 50 on a standalone server gives false; a
		// service lookup failure is logged and gives false.
		IDistributedOperationService distriboutedOperationService;
		try {
			if (pageSize == -1) {
				return false;
			}
			distriboutedOperationService = getService(IDistributedOperationService.class);
			if (!distriboutedOperationService.isInCluster()) {
				return false;
			}
			IReadOnlyModeService readonlyModeService = getService(IReadOnlyModeService.class);		
			return !readonlyModeService.isReadOnlyMode();
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
		}
		return false;
	}

	public boolean isCJKAnalyzerActivated()
	{
		// Reflects the configuration read in activate.
		return this.activateCJKAnalyzer;
	}
	
	public boolean isReferenced(String resourceURI, IndexReader indexReader, int indexIndex) {
		// Checks the caller's reader for any document with a reference term equal to the URI; read
		// errors count as not referenced.
		Index index = getConnectedIndex(indexIndex);
		if (index == null)
			return false;
		
		Term urlTerm = new Term("reference", resourceURI); //$NON-NLS-1$

		try {
			TermDocs docs = indexReader.termDocs(urlTerm);
			return docs.next();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean mergeIndex(MergeIndexService.MergedIndexInfo mergedIndexInfo, MergeIndexService.IndexInfo targetIndex, List<MergeIndexService.IndexInfo> indexesToMerge) throws IOException {
		// A new merger is built for each call, with this service passed in.
		return new LuceneIndexMerger(this).merge(mergedIndexInfo, targetIndex, indexesToMerge);
	}

	public boolean updateIndexVersion(MergeIndexService.IndexInfo indexInfo) throws IOException{
		// Stamps the current AbstractIndexAgent.INDEX_VERSION through a new updater.
		return new LuceneIndexUpdater(this).updateIndexVersion(indexInfo, AbstractIndexAgent.INDEX_VERSION);
	}

	public void persist(int indexIndex, ActionType callerAction) {
		// Resolves the slot and delegates; see Index.persist for the locking per action.
		Index index = getIndex(indexIndex);
		index.persist(callerAction);
	}

	public void prepareReindex(int indexIndex) {
		// Clears stored properties and in-memory timestamps, lifts any forced no-connect and
		// clears the problem flags, so the next connect starts from scratch.
		Index index = getIndex(indexIndex);
		index.resetProperties();
		index.forceCannotConnect(false);
		prepareIndexForReconnection(indexIndex);
	}
	
	public void prepareIndexForReconnection(int indexIndex) {
		Index index = getIndex(indexIndex);
		// Clearing the flags also resets the once-only logging guards in checkAndConnect.
		index.connectionProblem = false;
		index.connectionProblemFlag = ConnectionProblem.NoProblem;
	}
	
	/**
	 * The first registration creates the array: internal gets slots 0 and 1 in an array of 2, and
	 * anyone else gets slots 2 and 3 in an array of 4 with 0 and 1 left empty. Later non-internal
	 * consumers append two slots at the old length. For example, internal, then A, then B gives A
	 * slot 2 and B slot 4. The returned number is the live slot.
	 */
	public synchronized int registerIndex(String consumerName, String consumerIndexRoot) {
		int liveIndex;

		if (this.indexes == null) {
			if (consumerName == "internal") { //$NON-NLS-1$
				liveIndex = PRIVATE_LIVE_INDEX;
				this.indexes = new Index[PRIVATE_HISTORY_INDEX + 1];
			} else {
				liveIndex = PRIVATE_HISTORY_INDEX + 1;
				this.indexes = new Index[liveIndex + 2];
			}
		} else {
			// Grow the indexes array for the new consumer
			if (consumerName == "internal") { //$NON-NLS-1$
				liveIndex = PRIVATE_LIVE_INDEX;
			} else {
				liveIndex = this.indexes.length;
				Index[] newIndexes = new Index[liveIndex + 2];
				System.arraycopy(this.indexes, 0, newIndexes, 0, liveIndex);
				this.indexes = newIndexes;
			}
		}
		
		// The live and history indexes share the consumer root but use different directory names,
		// and the history slot is always the live slot plus 1.
		this.indexes[liveIndex] = new Index(consumerIndexRoot, "jfs-textindex", AbstractIndexAgent.getIndexName(consumerName, "text", "live")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int historyIndex = liveIndex + 1;
		this.indexes[historyIndex] = new Index(consumerIndexRoot, "jfs-texthistory", AbstractIndexAgent.getIndexName(consumerName, "text", "history")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		return liveIndex;
	}
	
	// if indexing fails because a command does not adhere to the
	// expected Jazz property syntax, we try again indexing
	// with the system properties only
	private Document removeNonSystemProperties(Document document, FieldCollector fieldCollector) {
		// Builds a copy holding only the fields whose names are system properties, keeping the
		// document boost and reusing the same field objects.
		Document newDoc = new Document();
		newDoc.setBoost(document.getBoost());
		Set<String> systemProperties = fieldCollector.getSystemProperties();
		List<Fieldable> fields = document.getFields();
		for (Fieldable field : fields) {
			if (systemProperties.contains(field.name()))
				newDoc.add(field);
		}
		return newDoc;
	}
	
	public void reset(int indexIndex) {
		// Resolves the slot and delegates to Index.reset.
		Index index = getIndex(indexIndex);
		index.reset();
	}

	/**
	 * Under the disconnect read lock it rejects suspended, recovering, migrating, aborted or
	 * unconnectable states in that order. It then collapses repeated stars, persists unless the
	 * caller's cache is fresh, and parses with AND as the default operator. The query is widened
	 * when umlauts appear, and at most the top 100 hits by score are collected.
	 */
	public ICacheableQueryResults search(String queryString, HashMap<String, String[]> extraMandatoryTerms, boolean debug, IHttpIndexingService indexingService, AbstractIndexAgent indexAgent, String userId, long ifModifiedSince, boolean migrationQuery) throws ServiceUnavailableException {
		int indexIndex = indexAgent.getIndex();
		Index index = getIndex(indexIndex);
		try {
			index.disconnectLock.readLock().lock();
			
			if (indexingService.isSuspended()) {
				throw new ServiceUnavailableException(Messages.getClientString("LuceneService.CannotSearchWhileSuspended2")); //$NON-NLS-1$
			}
			if (indexAgent.isRecoveringIndex()) {
				throw new ServiceTemporaryUnavailableException(Messages.getClientString("LuceneService.CannotSearchWhileRecovering2")); //$NON-NLS-1$
			}
			
			if (HttpIndexingService.RESTRICT_QUERIES_DURING_MIGRATION) {
				if (indexAgent.isMigrationInProgress()
						&& !migrationQuery) {
					throw new ServiceUnavailableException(NLS.bind(
							Messages.getClientString("LuceneService.CannotSearchWhileMigrationInProgress"), "X-Jazz-Migration")); //$NON-NLS-1$
				}
			}
			
			if (indexAgent.isAborted()) {
				throw new ServiceUnavailableException(Messages.getClientString("LuceneService.CannotSearchAfterAborted")); //$NON-NLS-1$
			}
			if (indexAgent.cannotConnect()) {
				throw new UnusableIndicesException(NLS.bind(Messages.getClientString("LuceneService.Exception.connectError"), //$NON-NLS-1$
						indexAgent.getIndexerName()));
			}
	
			AbstractLuceneQueryResults results = null;
			
			if (queryString == null) {
				throw new IllegalArgumentException("query may not be null."); //$NON-NLS-1$
			}
	
			// ** is the same thing as *, collapse repeated stars
			int doubleStarStart = queryString.indexOf("**"); //$NON-NLS-1$
			while (doubleStarStart != -1) {
				queryString = queryString.replace("**", "*"); //$NON-NLS-1$ //$NON-NLS-2$
				doubleStarStart = queryString.indexOf("**"); //$NON-NLS-1$
			}
	
			// -1 means the caller holds no cached results. Otherwise it persists unless the last
			// persist came more than a second after the caller's timestamp. For example, with
			// lastPersisted 10000, ifModifiedSince 8500 skips the persist, while 9500 gives 10500,
			// which is greater, so it persists.
			if (ifModifiedSince == -1
					|| (ifModifiedSince + 1000 >
						index.lastPersistedTimestamp)) {
				// persist before searching unless the query supports caching
				// persist the text searching index first to make sure it
				// contains the latest data
				persist(indexIndex, ActionType.SEARCH);
			}
				
			IndexSearcher searcher = null;
			try {
				// The searcher reads the committed state of the directory, which is why the
				// persist above comes first.
				searcher = new IndexSearcher(index.storageDirectory, true);
			} catch (IOException e) {
				getLog().error(Messages.getServerString("LuceneService.CouldNotCreateIndexSearcher"), e); //$NON-NLS-1$
				// Returns null instead of throwing; the read lock is still released by the outer
				// finally.
				return null;
			}
			
			try {
				// The analyzer records while parsing whether the query contained umlauts, which
				// decides the second parse below.
				JFSAnalyzer analyzer = new JFSAnalyzer(MultiCharacterFilter.Q_QUERY);
				analyzer.setLocaleService(getService(ILocaleService.class));
				analyzer.setActivateCJKAnalyzer(this.activateCJKAnalyzer);
				JFSQueryParser parser = new JFSQueryParser("content", analyzer); //$NON-NLS-1$
				parser.setDefaultOperator(QueryParser.Operator.AND);
				Query query = parser.parse(queryString);

				// The query is parsed again with umlaut expansion and the two results are OR'ed as
				// SHOULD clauses, so a document matching either form is a hit.
				if (analyzer.hasUmlaut()) {
					analyzer = new JFSAnalyzer(MultiCharacterFilter.Q_QUERY_EXPAND_UMLAUT);
					analyzer.setLocaleService(getService(ILocaleService.class));
					parser = new JFSQueryParser("content", analyzer); //$NON-NLS-1$
					parser.setDefaultOperator(QueryParser.Operator.AND);
					Query query2 = parser.parse(queryString);
					BooleanQuery orQuery = new BooleanQuery();
					orQuery.add(query, BooleanClause.Occur.SHOULD);
					orQuery.add(query2, BooleanClause.Occur.SHOULD);
					query = orQuery;
				}

				if (debug) {
					getLog().debug(String.format(">> Parsed query    <%s>", query.toString())); //$NON-NLS-1$
				}
				boolean errorsRequested = errorsRequested(queryString);
				Filter filter;
				// The inBaseline entry is removed from the caller's map once Baselines is built,
				// so MultipleTermsFilter sees only the other terms; an empty map means no filter
				// at all.
				String[] baselineUrls = extraMandatoryTerms.get("inBaseline"); //$NON-NLS-1$
				Baselines baselines = (baselineUrls == null ? null : Baselines.createFrom(baselineUrls, searcher.getIndexReader()));
				// Don't include the baseline URLs because it just confuses
				// filters.
				if (baselines != null) {
					extraMandatoryTerms.remove("inBaseline"); //$NON-NLS-1$
				}
				if (extraMandatoryTerms.isEmpty())
					filter = null;
				else
					filter = new MultipleTermsFilter(extraMandatoryTerms);

				long start = System.currentTimeMillis();
								
				// Keeps the 100 best-scored hits; getTotalHits still counts every match.
				TopScoreDocCollector topDocsCollector = TopScoreDocCollector.create(100, true);
				searcher.search(query, filter, topDocsCollector);
                
				// On success the searcher is handed to the results and not closed here; only the
				// exception paths close it.
				results = new TopDocsQueryResults(searcher, queryString, query, topDocsCollector.topDocs(), filter, errorsRequested, baselines);
				
				results.setPageSize(-1);
				results.setUser(userId);
				results.setConsumerKey(indexAgent.getConsumerKey());
				int numberOfResults = topDocsCollector.getTotalHits();
				if (debug) {
					getLog().debug(String.format(">> Lucene.Hits     returned %d results", numberOfResults)); //$NON-NLS-1$
				}
				// The threshold is read on each query. A missing property or any error is
				// swallowed, and a warning is logged only when the threshold is positive and
				// exceeded.
				long threshold = -1;
				try {
					threshold = getLongConfigProperty(CFG_QUERY_TIME_THRESHOLD);
					long elapsed = System.currentTimeMillis() - start;
					if (threshold > 0 && threshold < elapsed) {
						StringBuilder b = new StringBuilder("A Lucene search query took more than ");
						b.append(threshold).append(" ms to execute"); ///$NON-NLS-1$
						b.append("\n     query => "); ///$NON-NLS-1$
						b.append(queryString).append("\n     execution time => ");///$NON-NLS-1$
						b.append(elapsed).append(" ms");///$NON-NLS-1$
						b.append("\n     number of results => ").append(numberOfResults);///$NON-NLS-1$
						getLog().warn(b.toString());
					}
				} catch (Exception e) {
					// go on
				}
				return results;
			} catch (ParseException e) {
				try {
					searcher.close();
				} catch (IOException e2) {
					getLog().error(Messages.getServerString("LuceneService.ErrorClosingSearcher"), e2); //$NON-NLS-1$
				}
	
				String message = e.getMessage();
				int eol = message.indexOf('\r');
				if (eol == -1) {
					eol = message.indexOf('\n');
				}
				if (eol > 0) {
					message = message.substring(0, eol);
				}
				throw new IllegalArgumentException(message);
			} catch (Exception e) {
				try {
					searcher.close();
				} catch (IOException e2) {
					getLog().error(Messages.getServerString("LuceneService.ErrorClosingSearcher"), e2); //$NON-NLS-1$
				}
				getLog().error(NLS.bind(Messages.getServerString("LuceneService.ErrorExecutingQuery"), queryString, new Object[] { "" }), e); //$NON-NLS-1$ //$NON-NLS-2$
				throw new InternalServerErrorException(e.getMessage(), e);
			}
		} finally {
			// Released even on the early rejections, since the lock is taken inside the try.
			index.disconnectLock.readLock().unlock();
		}
	}

	/**
	 * The same gate and query preparation as search, but it throws HTTP exceptions, lets a request
	 * with the X-Jazz-Migration header through during migration, and picks a collector by page
	 * size and configuration. Query errors are sent on the response as 400 or 500 and null is
	 * returned.
	 */
	public ICacheableQueryResults searchHttp(String queryString, HashMap<String, String[]> extraMandatoryTerms, boolean debug, HttpServletRequest request, HttpServletResponse response, ISearchContext context, int pageSize, IHttpIndexingService indexingService, AbstractIndexAgent indexAgent, String userId, long ifModifiedSince, String consumerKey) throws HttpServiceUnavailableException, HttpInternalServerErrorException {
		int indexIndex = indexAgent.getIndex();
		Index index = getIndex(indexIndex);
		try {
			index.disconnectLock.readLock().lock();
			
			if (indexingService.isSuspended()) {
				throw new HttpServiceUnavailableException(
						Messages.getClientString("LuceneService.CannotSearchWhileSuspended2")); //$NON-NLS-1$
			}
			if (indexAgent.isRecoveringIndex()) {
				throw new HttpServiceUnavailableException(
						Messages.getClientString("LuceneService.CannotSearchWhileRecovering2")); //$NON-NLS-1$
			}
			
			if (HttpIndexingService.RESTRICT_QUERIES_DURING_MIGRATION) {
				if (indexAgent.isMigrationInProgress()
						&& request.getHeader("X-Jazz-Migration") == null) { //$NON-NLS-1$
					throw new HttpServiceUnavailableException(NLS.bind(
							Messages.getClientString("LuceneService.CannotSearchWhileMigrationInProgress"), "X-Jazz-Migration")); //$NON-NLS-1$
				}
			}
			
			if (indexAgent.isAborted()) {
				throw new HttpInternalServerErrorException(
						Messages.getClientString("LuceneService.CannotSearchAfterAborted")); //$NON-NLS-1$
			}
			if (indexAgent.cannotConnect()) {
				throw new HttpServiceUnavailableException(NLS.bind(Messages.getClientString("LuceneService.Exception.connectError"), //$NON-NLS-1$
						indexAgent.getIndexerName()));
			}
	
			AbstractLuceneQueryResults results = null;
			
			if (queryString == null) {
				throw new IllegalArgumentException("query may not be null."); //$NON-NLS-1$
			}

			// ** is the same thing as *, collapse repeated stars
			int doubleStarStart = queryString.indexOf("**"); //$NON-NLS-1$
			while (doubleStarStart != -1) {
				queryString = queryString.replace("**", "*"); //$NON-NLS-1$ //$NON-NLS-2$
				doubleStarStart = queryString.indexOf("**"); //$NON-NLS-1$
			}
	
			if (ifModifiedSince == -1
					|| (ifModifiedSince + 1000 >
						index.lastPersistedTimestamp)) {
				// persist before searching unless the query supports caching
				// persist the text searching index first to make sure it
				// contains the latest data
				persist(indexIndex, ActionType.SEARCH);
			}
				
			IndexSearcher searcher = null;
			try {
				searcher = new IndexSearcher(index.storageDirectory, true);
			} catch (IOException e) {
				getLog().error(Messages.getServerString("LuceneService.CouldNotCreateIndexSearcher"), e); //$NON-NLS-1$
				return null;
			}
			try {
				JFSAnalyzer analyzer = new JFSAnalyzer(MultiCharacterFilter.Q_QUERY);
				analyzer.setLocaleService(getService(ILocaleService.class));
				analyzer.setActivateCJKAnalyzer(this.activateCJKAnalyzer);
				JFSQueryParser parser = new JFSQueryParser("content", analyzer); //$NON-NLS-1$
				parser.setDefaultOperator(QueryParser.Operator.AND);
				Query query = parser.parse(queryString);
				
				if (analyzer.hasUmlaut()) {
					analyzer = new JFSAnalyzer(MultiCharacterFilter.Q_QUERY_EXPAND_UMLAUT);
					analyzer.setLocaleService(getService(ILocaleService.class));
					parser = new JFSQueryParser("content", analyzer); //$NON-NLS-1$
					parser.setDefaultOperator(QueryParser.Operator.AND);
					Query query2 = parser.parse(queryString);
					BooleanQuery orQuery = new BooleanQuery();
					orQuery.add(query, BooleanClause.Occur.SHOULD);
					orQuery.add(query2, BooleanClause.Occur.SHOULD);
					query = orQuery;
				}
	
				if (debug) {
					getLog().debug(String.format(">> Parsed query    <%s>", query.toString())); //$NON-NLS-1$
				}
				boolean errorsRequested = errorsRequested(queryString);
				Filter filter;
				String[] baselineUrls = extraMandatoryTerms.get("inBaseline"); //$NON-NLS-1$
				Baselines baselines = (baselineUrls == null ? null : Baselines.createFrom(baselineUrls, searcher.getIndexReader()));
				// Don't include the baseline URLs because it just confuses filters.
				if (baselines != null) {
					extraMandatoryTerms.remove("inBaseline"); //$NON-NLS-1$
				}
				// Values of the JfsQueryScopeConfiguration header go to every collector below;
				// null when the header is absent.
				String[] configurationsArrays = Http.getHeaders("JfsQueryScopeConfiguration", request, null); //$NON-NLS-1$
				List<String> configurations = null;
				if(configurationsArrays != null) {
					configurations = Arrays.asList(configurationsArrays);
				}
				if (extraMandatoryTerms.isEmpty())
					filter = null;
				else
					filter = new MultipleTermsFilter(extraMandatoryTerms);

				long start = System.currentTimeMillis();
				int numberOfResults;
				
				// Three strategies: database-backed pages in a cluster, all-docs collectors when
				// configured, otherwise the top-score collector wrapped for scope and baselines.
				if (storePagesInDb(pageSize)) {
					AllDocsCollector allDocs = new InDatabaseAllDocsCollector(searcher, queryString, userId, consumerKey, context, pageSize, errorsRequested, getService(ICachedContentService.class), baselines, getService(IHttpResourceServiceInternal.class), this.getLog(), configurations);
					try {
						searcher.search(query, filter, allDocs);
					} finally {
						allDocs.doneCollecting();
					}

					results = allDocs.getResults();
					
					numberOfResults = allDocs.length();
					if (debug) {
						getLog().debug(String.format(">> AllDocCollector returned %d results", numberOfResults)); //$NON-NLS-1$
					}
				} else if (this.useAllDocCollector) {
					AllDocsCollector allDocs;
					// A page size of -1 streams results straight to the response output instead of
					// caching pages.
					if (pageSize == -1) {
						allDocs = new StreamingAllDocsCollector(searcher, queryString, context, response.getOutputStream(), errorsRequested, baselines, configurations);
					} else {
						allDocs = new CachedAllDocsCollector(searcher, queryString, context, pageSize, errorsRequested, getService(ICachedContentService.class), baselines, configurations);
					}
					try {
						searcher.search(query, filter, allDocs);
					} finally {
						allDocs.doneCollecting();
					}

					results = allDocs.getResults();
					results.setUser(userId);
					results.setConsumerKey(consumerKey);
					
					numberOfResults = allDocs.length();
					if (debug) {
						getLog().debug(String.format(">> AllDocCollector returned %d results", numberOfResults)); //$NON-NLS-1$
					}

				} else {
					// The page size caps the collected hits, with 100 used when no page size was
					// given.
					TopScoreDocCollector collector = TopScoreDocCollector.create(pageSize == -1 ? 100 : pageSize, true);
					TopScoreDocCollectorWrapper topDocsCollector = new TopScoreDocCollectorWrapper(collector, context, configurations, baselines);
					searcher.search(query, filter, topDocsCollector);
	
					results = new TopDocsQueryResults(searcher, queryString, query, topDocsCollector.topDocs(), filter, errorsRequested, baselines);
					results.setPageSize(pageSize);
					results.setUser(userId);
					results.setConsumerKey(consumerKey);

					numberOfResults = topDocsCollector.getTotalHits();
					if (debug) {
						getLog().debug(String.format(">> Lucene.Hits     returned %d results", numberOfResults)); //$NON-NLS-1$
					}
				}
				
				long threshold = -1;
				try {
					threshold = getLongConfigProperty(CFG_QUERY_TIME_THRESHOLD);
					long elapsed = System.currentTimeMillis() - start;
					if (threshold > 0 && threshold < elapsed) {
						StringBuilder b = new StringBuilder("A Lucene search query took more than ");
						b.append(threshold).append(" ms to execute"); ///$NON-NLS-1$
						b.append("\n     query => "); ///$NON-NLS-1$
						b.append(queryString).append("\n     execution time => ");///$NON-NLS-1$
						b.append(elapsed).append(" ms");///$NON-NLS-1$
						b.append("\n     number of results => ").append(numberOfResults);///$NON-NLS-1$
						getLog().warn(b.toString());
					}
				} catch (Exception e) {
					// go on
				}
				return results;
			} catch (ParseException e) {
				try {
					searcher.close();
				} catch (IOException e2) {
					getLog().error(Messages.getServerString("LuceneService.ErrorClosingSearcher"), e2); //$NON-NLS-1$
				}

				try {
					String message = e.getMessage();
					int eol = message.indexOf('\r');
					if (eol == -1) {
						eol = message.indexOf('\n');
					}
					if (eol > 0) {
						message = message.substring(0, eol);
					}
					// The parse error becomes a 400 response carrying the first line of the
					// message; null tells the caller that the response has already been written.
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
				} catch (IOException e2) {
					return null;
				}
				return null;
			} catch (Exception e) {
				try {
					searcher.close();
				} catch (IOException e2) {
					getLog().error(Messages.getServerString("LuceneService.ErrorClosingSearcher"), e2); //$NON-NLS-1$
				}
				getLog().error(NLS.bind(Messages.getServerString("LuceneService.ErrorExecutingQuery"), queryString, new Object[] { "" }), e); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					// Other failures become a 500 response with the exception message, and null is
					// returned.
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				} catch (IOException e2) {
					// ignore
				}
				return null;
			}
		} finally {
			index.disconnectLock.readLock().unlock();
		}
	}

	/**
	 * Updates memory only; the values reach the index at the next persist. The list is copied into
	 * the existing list, so later changes to the caller's list have no effect.
	 */
	public void setLastProcessedTimestamp(long lastProcessedTimestamp, List<String> lastProcessedURIs, int indexIndex) {
		Index index = getIndex(indexIndex);
		index.lastProcessedTimestamp = lastProcessedTimestamp;
		index.lastProcessedTimestampURIs.clear();
		index.lastProcessedTimestampURIs.addAll(lastProcessedURIs);
	}


	/**
	 * Writes the files of the snapshot taken for the given backup into the zip stream,
	 * updating the backup progress as it goes.
	 */
	@Override
	public void backupIndexes(ZipOutputStream zipOut, int indexIndex,
			Map<String, Long> backupIndexProgressMap, String backupId) throws IOException {
		// Requires getBackupIndexSize to have run with the same backup id, which pinned the commit
		// and cached file sizes. It holds backupLock while copying, so NORMAL persists wait and
		// SEARCH persists skip. Progress is written to the map under the backup id.
		FileInputStream inFile = null;
		Index index = getIndex(indexIndex);
		if (!index.connected) {
			index.connect();
			if (!index.connected)
				throw new HttpIndexingService.IndexConnectionException();
		}
		
		try {
			//make sure files are valid, so locked
			index.backupLock.lock();
			long initSize;
			// Starting from the recorded progress lets several indexes in one backup add up to a
			// single running total.
			if (backupIndexProgressMap.get(backupId) == null) {
				initSize = 0;
			} else {
				initSize = backupIndexProgressMap.get(backupId);
			}
			
			Map<String, Long> fileSizeCacheMap = indexFileSizeCacheMaps.get(backupId);
			IndexCommitPair snapshot = index.indexCommitMap.get(backupId);
			IndexCommit commit = snapshot.getIndexCommit();
			Collection<String> fileNames = commit.getFileNames();
			List<String> files = new ArrayList<String>();
			files.addAll(fileNames);
			// index.properties is copied along with the commit files even though it is not part of
			// the Lucene commit.
			files.add("index.properties"); //$NON-NLS-1$

			for (String fileName: files) {
				String absolutePath = index.location + File.separator + fileName;
				String consumerKey = new File(index.consumerIndexRoot).getName();
				// Entries are named consumer directory, then location name, then file, and
				// converted to portable forward-slash paths.
				String entyName = consumerKey + File.separatorChar + index.locationName + File.separatorChar + fileName;
				zipOut.putNextEntry(new ZipEntry(Path.fromOSString(entyName).toPortableString()));
				inFile = new FileInputStream(absolutePath);
				byte[] b = new byte[256];
				int len = 0;
				long totalLen = 0;
				int i = 1;
				while ((len = inFile.read(b)) > 0) {
					zipOut.write(b, 0, len);
					totalLen += len;
					// Progress is updated each time another MiB is crossed. For example, once
					// totalLen reaches 1048576 with i at 1, the map is updated and i becomes 2, so
					// the next update waits for 2 MiB.
					if (totalLen / (i * 1024L * 1024L) > 0) {
						backupIndexProgressMap.put(backupId, initSize + totalLen);
						i++;
					}
				}
				inFile.close();
				
				// keep this to check the backup file size
				if (fileSizeCacheMap.get(absolutePath) != null && fileSizeCacheMap.get(absolutePath) != totalLen) {
					totalLen = fileSizeCacheMap.get(absolutePath);
				}
				backupIndexProgressMap.put(backupId, initSize + totalLen);
				initSize += totalLen;
			}
		} finally {			
			try {
				if (inFile != null) {
					inFile.close();
				}
				} finally {
				// The nested finally releases the lock even when closing the stream throws.
				index.backupLock.unlock();
			}
		}
	}
	
	private synchronized Index getIndex(int indexIndex) {
		// Synchronized so readers see the array replaced by registerIndex or cleared by
		// deactivate.
		return this.indexes[indexIndex];
	}

	/**
	 * Reads the stored index information from the index in the given directory.
	 * 
	 * @param indexDir
	 */
	public IndexStoreInfo getIndexStoreInfo(String indexDir) {
		// Reads the metadata document from any index directory without connecting. Unlike
		// findLastProcessedTimestamp it never returns early for a major version jump, and an
		// IOException while opening the directory gives UNCONNECTABLE_INDEX.
		File syncMarker = new File( indexDir + "/" + SYNC_MARKER_FILE); //$NON-NLS-1$
		if (syncMarker.exists()) {
			// Index has been attempted to be persisted but got corrupted. Hard
			// kill or storage drive crash?
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}

		Directory directory;
		
		try {
			directory = FSDirectory.open(new File(indexDir), new SimpleFSLockFactory());
		} catch (IOException e) {
			return IndexStoreInfo.UNCONNECTABLE_INDEX;
		}
		
		Term timestampTerm = new Term(JFSConstants.JAZZ_INDEX_INFO_TEXT,
				JFSConstants.JAZZ_INDEX_INFO_TEXT);
		try {
			IndexReader indexReader = IndexReader.open(directory, true);
			TermDocs docs = indexReader.termDocs(timestampTerm);
			try {
				if (!docs.next()) {
					// There is no timestamp in the index
					if (indexReader.numDocs() > 0) {
						// better rebuild: we have documents without timestamp
						return IndexStoreInfo.TIMESTAMP_MISSING_IN_INDEX;
					} else {
						// There is no index, no timestamp, no document.
						return IndexStoreInfo.EMPTY_DISK_INDEX;
					}
				} else {
					int docNumber = docs.doc();
					Document doc = indexReader.document(docNumber);

					String indexVersionString = doc
							.get(JFSConstants.JAZZ_INDEX_VERSION_TEXT);
					float indexVersion;
					try {
						indexVersion = (indexVersionString == null ? 0
								: Float.parseFloat(indexVersionString));
					} catch (NumberFormatException e) {
						// Number is invalid meaning the index documents might
						// have been corrupted
						return IndexStoreInfo.CORRUPTED_DISK_INDEX;
					}

					String timestampString = doc
							.get(JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT);
					String[] uris = doc
							.getValues(JFSConstants.JAZZ_LAST_PROCESSED_URI_TEXT);

					try {
						IndexStoreInfo info = new IndexStoreInfo();
						if (indexVersion != AbstractIndexAgent.INDEX_VERSION) {
							info.setIndexVersion(indexVersion);
						}

						info.setLastProcessedTimestamp(Long.parseLong(timestampString));
						List<String> lastURIs = new ArrayList<String>(2);
						if (uris != null) {
							for (String uri : uris) {
								lastURIs.add(uri);
							}
						}
						info.setLastProcessedTimestampURIs(lastURIs);
						return info;
					} catch (NumberFormatException e) {
						// Number is invalid meaning the index documents
						// might have been corrupted
						return IndexStoreInfo.CORRUPTED_DISK_INDEX;
					}
				}
			} finally {
				docs.close();
				indexReader.close();
			}
		} catch (IOException e) {
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}
	}
	
	@Override
	public void startService() {
		// Delegates to activate, which rereads the configuration.
		this.activate();
	}
	
	@Override
	public void stopService() {
		// Delegates to deactivate, which disconnects every registered slot.
		this.deactivate();
	}
	
	@Override
	public void deleteAny(String resourceUri, int index) {
		// Deletes all revision documents of a resource through a wildcard on the uri field. In
		// WildcardQuery '?' matches any single character and '*' any sequence, so res1?revision=*
		// matches res1?revision=7; the plain res1 document does not match.
		Index indexObj = getConnectedIndex(index);
		if (indexObj == null) {
			return;
		}

		try {
			Term term = new Term("uri", resourceUri + "?revision=" //$NON-NLS-1$ //$NON-NLS-2$
					+ "*"); //$NON-NLS-1$
			WildcardQuery query = new WildcardQuery(term);
			IndexWriter writer = indexObj.writer;
			writer.deleteDocuments(query);
			indexObj.changed();
		} catch (Exception e) {
			getLog().error(Messages.getServerString(
					"LuceneService.ErrorDeletingLuceneIndex")
					+ resourceUri, e);
		}
	}

	/**
	 * Persists in BACKUP mode, merges down to one segment and snapshots the last commit under a
	 * fresh UUID. It then sums the disk lengths of that commit's files plus index.properties,
	 * caches each length, and stores the pinned commit under the backup id. The sizes cached here
	 * are what backupIndexes falls back to when a file's copied length differs.
	 */
	@Override
	public synchronized long getBackupIndexSize(int indexIndex, String backupId) throws IOException {
		long totolBackupSize = 0;
		String id = UUID.generate().getUuidValue();
		Map<String, Long> fileSizeCacheMap = indexFileSizeCacheMaps.get(backupId);
		if (fileSizeCacheMap == null) {
			fileSizeCacheMap = new ConcurrentHashMap<String, Long>();
		} 
		Index index = getIndex(indexIndex);
		if (!index.connected) {
			index.connect();
		}
		index.persist(ActionType.BACKUP);
		// The true argument makes the call wait for the merge to finish before the snapshot is
		// taken.
		index.writer.forceMerge(1 ,true);
		File dir = new File(index.location);
		IndexCommit commit = index.cachedSnapshot.snapshot(id);
		Collection<String> files = commit.getFileNames();
		
		// Lengths are read from the files on disk now; files in the directory that are not in the
		// snapshot are not counted.
		for (File indexFile : dir.listFiles()) {
			if (files.contains(indexFile.getName()) || 
					indexFile.getName().equals("index.properties")) { //$NON-NLS-1$
				totolBackupSize += indexFile.length();
				fileSizeCacheMap.put(indexFile.getAbsolutePath(), indexFile.length());
			}
		}
		// An earlier pair under the same backup id is replaced without being released.
		index.indexCommitMap.put(backupId, new IndexCommitPair(id, commit));
		indexFileSizeCacheMaps.put(backupId, fileSizeCacheMap);
		return totolBackupSize;
	}

	@Override
	public void clearBackup(int indexIndex, String backupId) throws IOException {
		// An unknown backup id is a no-op for both maps. Releasing the snapshot lets the keep-last
		// policy delete its files once newer commits exist.
		if (indexFileSizeCacheMaps.get(backupId) != null) {
			indexFileSizeCacheMaps.remove(backupId);
		}
		Index index = getIndex(indexIndex);
		IndexCommitPair indexCommitPair = index.indexCommitMap.get(backupId);
		if (indexCommitPair != null) {
			index.cachedSnapshot.release(indexCommitPair.getSnapshotId());
			index.indexCommitMap.remove(backupId);
		}		
	}
}
