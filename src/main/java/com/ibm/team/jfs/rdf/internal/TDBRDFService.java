/*
 * Keeps the RDF index stores of the indexing service in Jena TDB. registerIndex creates a live and
 * a history Index for each consumer root and returns the slot of the live one, and most other
 * public methods take that slot as indexType. Each Index connects lazily through ensureConnected,
 * which checks permissions, the recorded public URL and the index version, takes the cluster lock
 * and opens the dataset. Writes then run in one TDB write transaction under the Index monitor and
 * keep its quad count in step. persist writes the info graph and index.properties only when data
 * or the last processed position changed. Offline directories, used for store info, merging and
 * version updates, are opened directly and closed again unless a registered Index still uses them.
 */
package com.ibm.team.jfs.rdf.internal;

import com.hp.hpl.jena.graph.GraphUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.tdb.StoreConnection;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.base.file.Location;
import com.hp.hpl.jena.tdb.solver.stats.Stats;
import com.hp.hpl.jena.tdb.sys.Names;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.common.JFSIndexLock;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager.IndexProperty;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.RdfSystemRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.XmlRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.MergeIndexService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.lucene.ConnectionProblem;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IServerConfigurationService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.jena.atlas.iterator.Iter;

/**
 * The triple store: one transactional Jena TDB store per registered index directory, with its index.properties beside
 * it. All data lives in named graphs; the info graph of the store records the last processed timestamp and URIs, the
 * index version and the number of quads (as command/VerifyIndexesCommand reads them).
 */
public class TDBRDFService extends AbstractService implements IRDFService {

	// Present while the store directory is being wiped: the index is then reported as corrupted
	static final String SYNC_MARKER_FILE = "jfs-sync.lock"; //$NON-NLS-1$

	// Created on connect and deleted on disconnect: found on connect, the server was not shut down gracefully
	static final String SHUTDOWN_MARKER_FILE = "jfs-shutdown-sync.lock"; //$NON-NLS-1$

	/**
	 * Separates a resource URI from a revision in graph names: deleteAny removes a resource's
	 * graphs by it, and cleanUpUnusedVersion picks out revision graphs by it.
	 */
	private static final String REVISION = "?revision="; //$NON-NLS-1$

	/**
	 * The state of one store directory, live or history, of one consumer: the open dataset, the
	 * connection flags that diagnose reads, the quad count and what was last persisted. The public
	 * operations synchronize on the Index around every dataset access, so work on one store runs
	 * one call at a time.
	 */
	private class Index {
		/**
		 * The consumer root and subdirectory name; joined and made canonical they give location,
		 * and backup names its zip entries after the root's last name and locationName.
		 */
		final String consumerIndexRoot;
		final String locationName;
		final String infoGraph;
		final String location;
		final IIndexPropertyManager indexPropertyManager;
		/**
		 * Null until the first successful open and again after close; a non-null dataset marks the
		 * directory as in use for release(Location).
		 */
		Dataset dataset;
		boolean connected = false;
		/**
		 * Set with each flag by problem() and cleared on a full open or by
		 * prepareIndexForReconnection; cannotConnect reports it only when connecting failed.
		 */
		boolean connectionProblem = false;
		/**
		 * While true, checkAndConnect opens the store and closes it again without marking it
		 * connected, so ensureConnected answers false and every operation returns without doing
		 * anything.
		 */
		boolean forceCannotConnect = false;
		/**
		 * The connection problems, as in LuceneService: the {@link ConnectionProblem} flags.
		 */
		int connectionProblemFlag = 0;
		/**
		 * As read from index.properties on connect; diagnose quotes it when the stored version is
		 * ahead of the current one.
		 */
		String indexVersion;
		// The number of quads in the store, counted on connect and kept up to date by the writes
		long size;
		/**
		 * Set by each commit and cleared by persist; with persisted it lets persist skip rewriting
		 * an unchanged info graph.
		 */
		boolean changed = false;
		// The timestamp and URIs of the last persist
		String persisted;
		/**
		 * Volatile because stopUnusedVersionsCleanUp sets it without the Index monitor, which the
		 * running clean up holds; the clean up loop reads it before each graph.
		 */
		volatile boolean stopCleanUp = false;
		/**
		 * The text of the last failed clean up or compaction, cleared when the next run starts and
		 * reported by the matching diagnose method.
		 */
		String cleanUpError;
		String compactionError;

		/**
		 * appId only names the info graph. location is canonical, like the paths
		 * getIndexStoreInfo, mergeIndex and updateIndexVersion open, so release(Location) can
		 * match them against it.
		 */
		Index(String consumerIndexRoot, String locationName, String appId) {
			this.consumerIndexRoot = consumerIndexRoot;
			this.locationName = locationName;
			this.infoGraph = infoGraph(appId);
			this.location = canonical(new File(consumerIndexRoot, locationName).getPath());
			this.indexPropertyManager = new IndexPropertyManager(this.location, getLog());
		}

		/**
		 * Checks in order read/write permission, an unchanged public URL and a stored index
		 * version not above the current one; checkOnly stops there, before any lock or file is
		 * opened. Each failure sets its ConnectionProblem flag and returns false, logging only
		 * while that flag was still clear, so a store polled repeatedly logs once. True is also
		 * returned when forceCannotConnect keeps the store closed, so callers look at connected.
		 */
		synchronized boolean checkAndConnect(boolean checkOnly) {
			if (this.connected) {
				return true;
			}
			// A one-element array lets getIndexLocation report the permission back to this caller.
			boolean[] readWritePermissable = new boolean[1];
			IndexLocationUtil.getInstance().getIndexLocation(this.consumerIndexRoot, this.locationName, getLog(), readWritePermissable);
			if (!readWritePermissable[0]) {
				if ((this.connectionProblemFlag & ConnectionProblem.ReadWritePermisssions) == 0) {
					getLog().error(NLS.bind(Messages.getServerString("LuceneService.LiveIndexPermissions"), this.location)); //$NON-NLS-1$
				}
				return problem(ConnectionProblem.ReadWritePermisssions);
			}
			try {
				String previousPublicUrl = publicUrlChanged();
				if (previousPublicUrl != null) {
					if ((this.connectionProblemFlag & ConnectionProblem.PublicUrlChanged) == 0) {
						getLog().error(NLS.bind(Messages.getServerString("LuceneService.PublicUrlChanged"), this.location, new Object[] { previousPublicUrl, getJtsJPIUriRoot() })); //$NON-NLS-1$
					}
					return problem(ConnectionProblem.PublicUrlChanged);
				}
				this.indexVersion = this.indexPropertyManager.readPropertyValue(IndexProperty.INDEX_VERSION);
				// A store without a version is recorded at the current one. Were the current
				// version 2.5, a stored 3.0 would be ahead and refused; text that does not parse
				// as a float counts as ahead too.
				if (this.indexVersion == null) {
					this.indexPropertyManager.writePropertyValue(IndexProperty.INDEX_VERSION, String.valueOf(AbstractIndexAgent.INDEX_VERSION));
				} else if (AbstractIndexAgent.INDEX_VERSION < Float.parseFloat(this.indexVersion)) {
					return problem(ConnectionProblem.IndexVersionAhead);
				}
			} catch (IIndexPropertyManager.IndexPropertyException e) {
				return problem(ConnectionProblem.ReadWritePermisssions);
			} catch (NumberFormatException e) {
				return problem(ConnectionProblem.IndexVersionAhead);
			}
			if (checkOnly) {
				return true;
			}
			try {
				IDistributedOperationService distributedService = getService(IDistributedOperationService.class);
				// In a cluster the lock file keeps a second node from opening this directory; lock
				// answers true again for the node that already owns it.
				if (distributedService.isInCluster() && !JFSIndexLock.lock(distributedService.humanReadableNodeId(), this.location)) {
					if ((this.connectionProblemFlag & ConnectionProblem.StorageLocked) == 0) {
						getLog().error(NLS.bind(Messages.getClientString("LuceneService.DiagnosticStorageLocked"), this.location)); //$NON-NLS-1$
					}
					return problem(ConnectionProblem.StorageLocked);
				}
				this.dataset = TDBFactory.createDataset(new Location(this.location));
				// The quad count is read once, in a read transaction; afterwards commits adjust
				// size instead of recounting.
				this.dataset.begin(ReadWrite.READ);
				try {
					this.size = count(this.dataset.asDatasetGraph(), Node.ANY);
				} finally {
					this.dataset.end();
				}
			} catch (Exception e) {
				// A failed open drops the dataset and the cluster lock taken just before it, so a
				// later attempt starts over.
				close();
				releaseLock();
				if ((this.connectionProblemFlag & ConnectionProblem.ReadWritePermisssions) == 0) {
					getLog().error(NLS.bind(Messages.getServerString("TDBRDFService.ErrorInStore"), this.location), e); //$NON-NLS-1$
				}
				return problem(ConnectionProblem.ReadWritePermisssions);
			}
			// Flags are cleared only after a full open; the not-gracefully-shutdown flag below may
			// then be the only one set, and it does not make the index unconnectable.
			this.connectionProblem = false;
			this.connectionProblemFlag = 0;
			if (this.forceCannotConnect) {
				// The client asked this index not to connect
				close();
				releaseLock();
				return true;
			}
			this.connected = true;
			// The marker lasts as long as the connection: disconnect deletes it, so finding it
			// here means the previous run never disconnected. A found marker is left in place;
			// otherwise it is created, and a failure to create it is only logged.
			File marker = new File(this.location, SHUTDOWN_MARKER_FILE);
			if (marker.exists()) {
				if (HttpIndexingService.isPossibleCorruptionMessageEnabled) {
					this.connectionProblemFlag |= ConnectionProblem.NotGraceFullyShutdown;
					getLog().warn(NLS.bind(Messages.getClientString("LuceneService.DiagnosticServerNotGracefullyShutdown"), this.location)); //$NON-NLS-1$
				}
			} else {
				try {
					marker.createNewFile();
				} catch (IOException e) {
					getLog().warn(e);
				}
			}
			return true;
		}

		/**
		 * Records the failure flag and returns false, so each check can return its result
		 * directly.
		 */
		private boolean problem(int flag) {
			this.connectionProblem = true;
			this.connectionProblemFlag |= flag;
			return false;
		}

		/**
		 * @return the previous public URL if it has changed, null otherwise (it is recorded the first time)
		 */
		String publicUrlChanged() throws IIndexPropertyManager.IndexPropertyException {
			String previousPublicUrl = this.indexPropertyManager.readPropertyValue(IndexProperty.PUBLIC_URL);
			if (previousPublicUrl == null) {
				this.indexPropertyManager.writePropertyValue(IndexProperty.PUBLIC_URL, getJtsJPIUriRoot());
				return null;
			}
			// getJtsJPIUriRoot may be null, and then a recorded URL counts as changed.
			return previousPublicUrl.equals(getJtsJPIUriRoot()) ? null : previousPublicUrl;
		}

		/**
		 * Called by every operation before it touches the dataset. If the store is connected but
		 * its TDB connection was expelled elsewhere, the dataset is recreated at the same
		 * location; checkAndConnect then returns at once, since connected is still true.
		 */
		synchronized boolean ensureConnected() {
			if (this.connected && StoreConnection.getExisting(new Location(this.location)) == null) {
				// another user of the store released it (e.g. the verify command): open it again
				this.dataset = TDBFactory.createDataset(new Location(this.location));
			}
			checkAndConnect(false);
			return this.connected;
		}

		/**
		 * dataset is nulled before the expel, so release(Location) stops counting this index as a
		 * user of the directory.
		 */
		void close() {
			if (this.dataset != null) {
				this.dataset = null;
				StoreConnection.expel(new Location(this.location), true);
			}
		}

		/**
		 * The lock is released and the store closed before the shutdown marker is deleted, so a
		 * marker that remains means this point was not reached.
		 */
		synchronized void disconnect() {
			if (!this.connected) {
				return;
			}
			this.connected = false;
			releaseLock();
			close();
			new File(this.location, SHUTDOWN_MARKER_FILE).delete();
		}

		/** In a cluster, gives up the lock that keeps the other nodes from the store. */
		void releaseLock() {
			IDistributedOperationService distributedService = getService(IDistributedOperationService.class);
			if (distributedService.isInCluster()) {
				try {
					JFSIndexLock.release(distributedService.humanReadableNodeId(), this.location);
				} catch (IOException e) {
					getLog().error(e);
				}
			}
		}

		/**
		 * Starts a transaction on the dataset; each caller ends it with dataset.end() in a finally
		 * block.
		 */
		DatasetGraph begin(ReadWrite mode) {
			this.dataset.begin(mode);
			return this.dataset.asDatasetGraph();
		}

		/**
		 * addedQuads is negative for removals, which pass minus the count removed, so size follows
		 * the store without a recount.
		 */
		void commit(long addedQuads) {
			this.dataset.commit();
			this.size += addedQuads;
			this.changed = true;
		}

		/** The store files to back up: all but the lock and marker files. */
		List<File> files() {
			List<File> files = new ArrayList<File>();
			for (File file : new File(this.location).listFiles()) {
				if (file.isFile() && !file.getName().endsWith(".lock")) { //$NON-NLS-1$
					files.add(file);
				}
			}
			return files;
		}
	}

	/**
	 * Indexed by indexType; registerIndex fills pairs, live at the returned slot and history at
	 * the next, growing the array by copying into a larger one. Read through the synchronized
	 * getIndex.
	 */
	private Index[] indexes = null;

	// The sizes of the files announced for each backup
	private final Map<String, Map<String, Long>> backupFileSizes = new ConcurrentHashMap<String, Map<String, Long>>();

	/**
	 * Falls back to the absolute path when resolving the canonical one fails.
	 */
	static String canonical(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return new File(path).getAbsolutePath();
		}
	}

	/** The info graph of the store of appId (null for the internal store), named as VerifyIndexesCommand reads it. */
	static String infoGraph(String appId) {
		// Plain string concatenation, so a null appId gives a name ending in -null.
		return JFSConstants.JAZZ_INDEX_INFO_TRIPLE + "-" + appId; //$NON-NLS-1$
	}

	/** Moves a file into a directory, replacing the file of that name there. */
	static void move(File file, File directory) throws IOException {
		Files.move(file.toPath(), new File(directory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Node.ANY as graph counts the quads of every named graph in the store.
	 */
	static long count(DatasetGraph dsg, Node graph) {
		return Iter.count(dsg.findNG(graph, Node.ANY, Node.ANY, Node.ANY));
	}

	/** The lexical forms of the literal values of a property. */
	static List<String> values(DatasetGraph dsg, Node graph, Node subject, String predicate) {
		// Only literal objects are collected; URI objects of the same predicate are skipped.
		List<String> values = new ArrayList<String>(1);
		Iterator<Quad> quads = dsg.findNG(graph, subject, NodeFactory.createURI(predicate), Node.ANY);
		while (quads.hasNext()) {
			Node object = quads.next().getObject();
			if (object.isLiteral()) {
				values.add(object.getLiteralLexicalForm());
			}
		}
		return values;
	}

	static String value(DatasetGraph dsg, Node graph, Node subject, String predicate) {
		// The first literal found, or null; which one comes first among several is up to the
		// store.
		List<String> values = values(dsg, graph, subject, predicate);
		return values.isEmpty() ? null : values.get(0);
	}

	/** The quads giving namespace to rule subjects, in graphs of rules without application or of the given one. */
	static List<Quad> rules(DatasetGraph dsg, String namespace, String appId) {
		// A rule's application is read from its graph with any subject, so a graph without
		// JAZZ_APP_ID serves every application, and a null appId matches only such graphs. Each
		// matching namespace quad contributes its subject as one rule.
		List<Quad> rules = new ArrayList<Quad>();
		Iterator<Quad> quads = dsg.findNG(Node.ANY, Node.ANY, NodeFactory.createURI(JFSConstants.JAZZ_NAMESPACE), Node.ANY);
		while (quads.hasNext()) {
			Quad quad = quads.next();
			Node object = quad.getObject();
			String ruleAppId = value(dsg, quad.getGraph(), Node.ANY, JFSConstants.JAZZ_APP_ID);
			if (object.isLiteral() && namespace.equals(object.getLiteralLexicalForm()) && (ruleAppId == null || ruleAppId.equals(appId))) {
				rules.add(quad);
			}
		}
		return rules;
	}

	/** Whether a quad of another graph has the graph name as object. */
	static boolean referenced(DatasetGraph dsg, Node graph) {
		// Quads inside the graph itself that point at its name do not count, so a graph named only
		// by itself is unreferenced.
		Iterator<Quad> quads = dsg.findNG(Node.ANY, Node.ANY, Node.ANY, graph);
		while (quads.hasNext()) {
			if (!quads.next().getGraph().equals(graph)) {
				return true;
			}
		}
		return false;
	}

	static void add(DatasetGraph dsg, Node graph, String predicate, Object value) {
		// The subject is the graph node itself, as readInfo looks it up; the literal's datatype
		// follows the Java type of value, so a Long is stored as a long and a Float as a float.
		dsg.add(graph, graph, NodeFactory.createURI(predicate), ResourceFactory.createTypedLiteral(value).asNode());
	}

	/**
	 * Rewrites the info graph.
	 * 
	 * @param size the number of quads in the store
	 * @return the number of quads in the store afterwards, which the info graph records
	 */
	static long writeInfo(DatasetGraph dsg, String infoGraph, long timestamp, List<String> uris, long size) {
		// Runs inside the caller's write transaction or on a non-transactional graph and does not
		// commit.
		Node graph = NodeFactory.createURI(infoGraph);
		// Worked through: with 100 quads in the store and 5 in the old info graph, size drops to
		// 95; the new graph gets a timestamp, the version and, say, two URIs, 4 quads, so size
		// becomes 95 + 4 + 1 = 100, the 1 being the size quad added last, which thus counts
		// itself.
		size -= count(dsg, graph);
		dsg.deleteAny(graph, Node.ANY, Node.ANY, Node.ANY);
		add(dsg, graph, JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP, Long.valueOf(timestamp));
		add(dsg, graph, JFSConstants.JAZZ_INDEX_VERSION, Float.valueOf(AbstractIndexAgent.INDEX_VERSION));
		for (String uri : uris) {
			add(dsg, graph, JFSConstants.JAZZ_LAST_PROCESSED_URI, uri);
		}
		size += count(dsg, graph) + 1;
		add(dsg, graph, JFSConstants.JAZZ_INDEX_SIZE, Long.valueOf(size));
		return size;
	}

	/** Reads the info graph, as LuceneService reads its timestamp document. */
	static IndexStoreInfo readInfo(Dataset dataset, String infoGraph) {
		// Opens and ends its own read transaction, so the dataset must not already be in one; any
		// runtime failure while reading counts as a corrupted disk index.
		try {
			dataset.begin(ReadWrite.READ);
			try {
				DatasetGraph dsg = dataset.asDatasetGraph();
				Node graph = NodeFactory.createURI(infoGraph);
				Number timestamp = null;
				float indexVersion = 0;
				List<String> uris = new ArrayList<String>(2);
				Iterator<Quad> quads = dsg.findNG(graph, graph, Node.ANY, Node.ANY);
				while (quads.hasNext()) {
					Quad quad = quads.next();
					String predicate = quad.getPredicate().getURI();
					if (JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP.equals(predicate)) {
						// Read through Number since writeInfo stores a Long timestamp and a Float
						// version.
						timestamp = (Number) quad.getObject().getLiteralValue();
					} else if (JFSConstants.JAZZ_INDEX_VERSION.equals(predicate)) {
						indexVersion = ((Number) quad.getObject().getLiteralValue()).floatValue();
					} else if (JFSConstants.JAZZ_LAST_PROCESSED_URI.equals(predicate)) {
						uris.add(quad.getObject().getLiteralLexicalForm());
					}
				}
				if (timestamp == null) {
					// better rebuild if there are quads without timestamp
					return count(dsg, Node.ANY) > 0 ? IndexStoreInfo.TIMESTAMP_MISSING_IN_INDEX : IndexStoreInfo.EMPTY_DISK_INDEX;
				}
				IndexStoreInfo info = new IndexStoreInfo();
				// A differing version is recorded on the info. Were the current version 3.1, a
				// stored 2.5 gives 3 - 2 = 1 and only the version comes back, with no timestamp; a
				// stored 3.0 gives 0 and the timestamp and URIs come back as well.
				if (indexVersion != AbstractIndexAgent.INDEX_VERSION) {
					info.setIndexVersion(indexVersion);
					// only the stored version when the major version grew by at least 1
					if ((int) AbstractIndexAgent.INDEX_VERSION - (int) indexVersion >= 1) {
						return info;
					}
				}
				info.setLastProcessedTimestamp(timestamp.longValue());
				info.setLastProcessedTimestampURIs(uris);
				return info;
			} finally {
				dataset.end();
			}
		} catch (RuntimeException e) {
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}
	}

	/**
	 * Null when no public URI is configured or mapping it fails; publicUrlChanged compares against
	 * this value.
	 */
	String getJtsJPIUriRoot() {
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
	 * The two arrays pair up by position, so a property added to one needs its value at the same
	 * place in the other.
	 */
	void writeProperties(IIndexPropertyManager indexPropertyManager, long timestamp, long size) throws IIndexPropertyManager.IndexPropertyException {
		indexPropertyManager.writePropertyValues(new IndexProperty[] { IndexProperty.INDEX_LAST_PERSISTED, IndexProperty.INDEX_VERSION, IndexProperty.INDEX_SIZE, IndexProperty.PUBLIC_URL, IndexProperty.INDEX_REPOSITORY_ROOT_ID, IndexProperty.JENA_FILE_MODE, IndexProperty.TDB_TYPE },
				new String[] { DateUtils.formatTimeRFC3339(new Date(timestamp)), String.valueOf(AbstractIndexAgent.INDEX_VERSION), String.valueOf(size), getJtsJPIUriRoot(), getService(IHttpResourceServiceInternal.class).getRepositoryRootId(), SystemTDB.fileMode().toString(), getJenaProviderType().toString() });
	}

	/** Closes the store of an offline directory, unless an index of this service uses it. */
	private synchronized void release(Location location) {
		// Synchronized on the service so the indexes array cannot be swapped during the scan. A
		// directory opened for an offline read stays open while a registered index holds a dataset
		// there, since expelling it would close the store under that index.
		if (this.indexes != null) {
			for (Index index : this.indexes) {
				if (index != null && index.dataset != null && location.equals(new Location(index.location))) {
					return;
				}
			}
		}
		StoreConnection.expel(location, true);
	}

	private synchronized Index getIndex(int indexType) {
		return this.indexes[indexType];
	}

	/**
	 * The internal indexer takes the fixed PRIVATE_LIVE_INDEX slot; any other takes the first slot
	 * past the array, or PRIVATE_HISTORY_INDEX + 1 when there is none, so each such call appends a
	 * new pair. For example, with an array of length 4 a new application gets slots 4 and 5 and
	 * the array grows to 6, keeping the old entries.
	 */
	public synchronized int registerIndex(String indexerName, String consumerIndexRoot, String repositoryQualification, String appId) {
		int liveIndex = PRIVATE_LIVE_INDEX;
		if (!"internal".equals(indexerName)) { //$NON-NLS-1$
			liveIndex = this.indexes == null ? PRIVATE_HISTORY_INDEX + 1 : this.indexes.length;
		}
		if (this.indexes == null || liveIndex >= this.indexes.length) {
			Index[] newIndexes = new Index[liveIndex + 2];
			if (this.indexes != null) {
				System.arraycopy(this.indexes, 0, newIndexes, 0, this.indexes.length);
			}
			this.indexes = newIndexes;
		}
		this.indexes[liveIndex] = new Index(consumerIndexRoot, INDEX_LOCATION_NAME, appId);
		this.indexes[liveIndex + 1] = new Index(consumerIndexRoot, HISTORY_LOCATION_NAME, appId);
		return liveIndex;
	}

	/**
	 * True only when connecting failed with a recorded problem; an index held closed by
	 * forceCannotConnect fails without one and so answers false.
	 */
	public boolean cannotConnect(int indexType) {
		Index index = getIndex(indexType);
		return !index.ensureConnected() && index.connectionProblem;
	}

	public void connect(int indexType) {
		getIndex(indexType).ensureConnected();
	}

	/**
	 * Runs only the checks, without the cluster lock or opening the store; a connected index
	 * answers true at once.
	 */
	public boolean isConnectableIndexes(int indexType) {
		return getIndex(indexType).checkAndConnect(true);
	}

	public void disconnect(int indexType) {
		Index index = getIndex(indexType);
		index.disconnect();
		// The prevention ends with the disconnect, so a later operation may connect again.
		index.forceCannotConnect = false;
	}

	public void forceCannotConnect(boolean preventConnect, int indexType) {
		Index index = getIndex(indexType);
		index.forceCannotConnect = preventConnect;
		// Preventing disconnects at once; allowing again leaves the store closed until an
		// operation connects it.
		if (preventConnect) {
			index.disconnect();
		}
	}

	public void prepareReindex(int indexType) {
		Index index = getIndex(indexType);
		try {
			// new String[2] passes two null values for the public URL and the index version.
			index.indexPropertyManager.writePropertyValues(new IndexProperty[] { IndexProperty.PUBLIC_URL, IndexProperty.INDEX_VERSION }, new String[2]);
		} catch (IIndexPropertyManager.IndexPropertyException e) {
			// no matter
		}
		// With persisted cleared, the next persist writes even when the timestamp and URIs equal
		// the last ones.
		index.persisted = null;
		index.forceCannotConnect = false;
		prepareIndexForReconnection(indexType);
	}

	/**
	 * Clearing the flags stops diagnose reporting them; the next ensureConnected runs all checks
	 * again.
	 */
	public void prepareIndexForReconnection(int indexType) {
		Index index = getIndex(indexType);
		index.connectionProblem = false;
		index.connectionProblemFlag = 0;
	}

	/**
	 * Holds the Index monitor through the whole wipe so no operation reopens the store halfway.
	 * The sync marker is made before the directory is removed, so findLastProcessedTimestamp and
	 * getIndexStoreInfo report CORRUPTED_DISK_INDEX if the wipe stops partway; the index is left
	 * disconnected.
	 */
	public void reset(int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			index.disconnect();
			try {
				File directory = new File(index.location);
				new File(directory, SYNC_MARKER_FILE).createNewFile();
				IndexingContext.rmdir(directory, SYNC_MARKER_FILE);
			} catch (IOException e) {
				getLog().error(NLS.bind(Messages.getServerString("TDBRDFService.ErrorInStore"), index.location), e); //$NON-NLS-1$
			}
			index.persisted = null;
		}
	}

	public Model createFreshModel() {
		return RDFUtil.createFreshModel();
	}

	/**
	 * Single-graph writes are one-element batches for update, each in its own transaction.
	 */
	public void insert(String graph, Model model, int indexType, long time) {
		update(new String[] { graph }, new IndexOperation[] { IndexOperation.insert(model, time, -1) }, 1, indexType);
	}

	public void replace(String graph, Model model, int indexType, long time) {
		update(new String[] { graph }, new IndexOperation[] { IndexOperation.replace(model, time, -1) }, 1, indexType);
	}

	/**
	 * Returns the number of quads the graph held before it was cleared.
	 */
	public long delete(String graph, int indexType) {
		return update(new String[] { graph }, new IndexOperation[] { IndexOperation.delete(0, -1) }, 1, indexType);
	}

	public void bulk(String[] graphs, IndexOperation[] operations, int count, int indexType) {
		update(graphs, operations, count, indexType);
	}

	/**
	 * Applies the first count operations to their graphs, in order, in one transaction.
	 * 
	 * @return the number of quads removed
	 */
	private long update(String[] graphs, IndexOperation[] operations, int count, int indexType) {
		// The transaction commits only after every operation succeeded; an exception skips the
		// commit, and end() in finally then aborts the uncommitted write, leaving size unchanged.
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return 0;
			}
			DatasetGraph dsg = index.begin(ReadWrite.WRITE);
			try {
				long removed = 0;
				long added = 0;
				for (int i = 0; i < count; i++) {
					Node graph = NodeFactory.createURI(graphs[i]);
					long before = count(dsg, graph);
					// Anything but INSERT clears the graph first, so replace and delete start from
					// empty while insert adds to what is there.
					if (operations[i].getType() != IndexOperation.Type.INSERT) {
						dsg.deleteAny(graph, Node.ANY, Node.ANY, Node.ANY);
						removed += before;
					}
					if (operations[i].getModel() != null) {
						GraphUtil.addInto(dsg.getGraph(graph), operations[i].getModel().getGraph());
					}
					// added is the net change per graph: 10 quads before, cleared and 7 added,
					// gives removed 10 and added 7 - 10 = -3, so size drops by 3.
					added += count(dsg, graph) - before;
				}
				index.commit(added);
				return removed;
			} finally {
				index.dataset.end();
			}
		}
	}

	public long deleteAny(String resourceURI, int indexType) {
		// With resourceURI r, graphs r and r?revision=2 go, while r2 stays because the separator
		// must follow the name.
		return removeGraphs(resourceURI, REVISION, indexType);
	}

	public void deleteAllInStorageArea(String storageAreaURI, int indexType) {
		if (storageAreaURI == null) {
			// all of it: wipe the store as reset does, which also removes a sync marker left by an interrupted wipe
			reset(indexType);
			return;
		}
		// The slash limits the match to graphs under the storage area, so area a removes a and a/x
		// but not ab.
		removeGraphs(storageAreaURI, "/", indexType); //$NON-NLS-1$
	}

	/**
	 * Removes the graph name and the graphs whose name starts with name + suffix.
	 * 
	 * @return the number of quads removed
	 */
	private long removeGraphs(String name, String suffix, int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return 0;
			}
			DatasetGraph dsg = index.begin(ReadWrite.WRITE);
			try {
				long removed = 0;
				// Graph names are copied to a list first because graphs are deleted while they are
				// visited.
				for (Node graph : Iter.toList(dsg.listGraphNodes())) {
					String uri = graph.getURI();
					if (uri.equals(name) || uri.startsWith(name + suffix)) {
						removed += count(dsg, graph);
						dsg.deleteAny(graph, Node.ANY, Node.ANY, Node.ANY);
					}
				}
				index.commit(-removed);
				return removed;
			} finally {
				index.dataset.end();
			}
		}
	}

	public void deleteBaselineReferences(String baselineUri, int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return;
			}
			DatasetGraph dsg = index.begin(ReadWrite.WRITE);
			try {
				// Every quad whose object is the baseline URI goes, in any graph, leaving the rest
				// of those graphs; the list is taken before deleting.
				List<Quad> references = Iter.toList(dsg.findNG(Node.ANY, Node.ANY, Node.ANY, NodeFactory.createURI(baselineUri)));
				for (Quad quad : references) {
					dsg.delete(quad);
				}
				index.commit(-references.size());
			} finally {
				index.dataset.end();
			}
		}
	}

	public boolean exists(String graph, int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return false;
			}
			DatasetGraph dsg = index.begin(ReadWrite.READ);
			try {
				// A graph exists here when it holds at least one quad.
				return dsg.findNG(NodeFactory.createURI(graph), Node.ANY, Node.ANY, Node.ANY).hasNext();
			} finally {
				index.dataset.end();
			}
		}
	}

	public boolean isReferenced(String resourceURI, int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return false;
			}
			DatasetGraph dsg = index.begin(ReadWrite.READ);
			try {
				return referenced(dsg, NodeFactory.createURI(resourceURI));
			} finally {
				index.dataset.end();
			}
		}
	}

	public void persist(long lastProcessedTimestamp, List<String> lastProcessedURIs, int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			// The timestamp and URIs fold into one string, such as 1234[r1, r2]; the write is
			// skipped when nothing was committed since and that string equals the last one
			// persisted.
			String persisted = lastProcessedTimestamp + String.valueOf(lastProcessedURIs);
			if (!index.ensureConnected() || !index.changed && persisted.equals(index.persisted)) {
				return;
			}
			DatasetGraph dsg = index.begin(ReadWrite.WRITE);
			try {
				// writeInfo returns the new total, so committing its difference from size keeps
				// size exact. index.properties is written afterwards, outside the transaction, and
				// its failure leaves the commit in place.
				index.commit(writeInfo(dsg, index.infoGraph, lastProcessedTimestamp, lastProcessedURIs, index.size) - index.size);
			} finally {
				index.dataset.end();
			}
			index.changed = false;
			index.persisted = persisted;
			try {
				writeProperties(index.indexPropertyManager, lastProcessedTimestamp, index.size);
			} catch (IIndexPropertyManager.IndexPropertyException e) {
				// no matter
			}
		}
	}

	public IndexStoreInfo findLastProcessedTimestamp(int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (new File(index.location, SYNC_MARKER_FILE).exists()) {
				// the store was being wiped when the server stopped
				return IndexStoreInfo.CORRUPTED_DISK_INDEX;
			}
			if (!index.ensureConnected()) {
				return IndexStoreInfo.UNCONNECTABLE_INDEX;
			}
			// readInfo opens its own read transaction on the connected dataset, within the Index
			// monitor.
			return readInfo(index.dataset, index.infoGraph);
		}
	}

	/**
	 * Reads a directory that need not be registered, opening the dataset at its canonical path and
	 * releasing it afterwards unless a registered index keeps it. A failure to open counts as
	 * unconnectable, whereas readInfo reports a failure while reading as corrupted.
	 */
	public IndexStoreInfo getIndexStoreInfo(String indexDirectory, String appId) {
		if (new File(indexDirectory, SYNC_MARKER_FILE).exists()) {
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}
		Location location = new Location(canonical(indexDirectory));
		try {
			return readInfo(TDBFactory.createDataset(location), infoGraph(appId));
		} catch (RuntimeException e) {
			return IndexStoreInfo.UNCONNECTABLE_INDEX;
		} finally {
			release(location);
		}
	}

	public String findIndexRepositoryRootId(int indexType) {
		try {
			return getIndex(indexType).indexPropertyManager.readPropertyValue(IndexProperty.INDEX_REPOSITORY_ROOT_ID);
		} catch (IIndexPropertyManager.IndexPropertyException e) {
			return null;
		}
	}

	public long getTripleIndexSize(int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			// -1 marks an index that cannot connect, unlike the 0 of an empty store.
			return index.ensureConnected() ? index.size : -1;
		}
	}

	public JenaProviderType getJenaProviderType() {
		return JenaProviderType.Tx;
	}

	public Object getProvider(int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			// The connected dataset itself, or null when the index cannot connect.
			return index.ensureConnected() ? index.dataset : null;
		}
	}

	public boolean storePagesInDb() {
		try {
			// True only in a cluster outside read-only mode; a failure to tell is logged and
			// treated as false.
			return getService(IDistributedOperationService.class).isInCluster() && !getService(IReadOnlyModeService.class).isReadOnlyMode();
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Each indexer value of a rule subject yields one rule with the subject URI as predicate and
	 * the rule's storage area, and each system indexer value one RdfSystemRuleProperty, so a
	 * subject naming two indexers gives two rules. Null means the index cannot connect; an empty
	 * array that no rule matched.
	 */
	public RdfRuleProperty[] getRdfRulePropertieByNS(String namespace, String appId, int indexType) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return null;
			}
			DatasetGraph dsg = index.begin(ReadWrite.READ);
			try {
				List<RdfRuleProperty> properties = new ArrayList<RdfRuleProperty>();
				for (Quad rule : rules(dsg, namespace, appId)) {
					Node graph = rule.getGraph();
					Node subject = rule.getSubject();
					String storageArea = value(dsg, graph, subject, JFSConstants.JAZZ_STORAGE_AREA);
					for (String indexer : values(dsg, graph, subject, JFSConstants.JAZZ_INDEXER)) {
						properties.add(new RdfRuleProperty(subject.getURI(), indexer, storageArea));
					}
					for (String indexer : values(dsg, graph, subject, JFSConstants.JAZZ_SYSTEM_INDEXER)) {
						properties.add(new RdfSystemRuleProperty(subject.getURI(), indexer, storageArea));
					}
				}
				return properties.toArray(new RdfRuleProperty[properties.size()]);
			} finally {
				index.dataset.end();
			}
		}
	}

	/**
	 * A rule subject counts only if typed as an index specification in its graph and, when
	 * repositoryJPI is given, its graph name starts with it. Its properties are objects of the
	 * index predicate typed as properties in that graph; a missing value becomes null and an
	 * unknown object type STRING.
	 */
	public XmlIndexDescription[] getXmlIndexDescriptions(String namespace, String appId, int indexType, String repositoryJPI) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return null;
			}
			DatasetGraph dsg = index.begin(ReadWrite.READ);
			try {
				Node type = NodeFactory.createURI(JFSConstants.RDF_TYPE);
				List<XmlIndexDescription> descriptions = new ArrayList<XmlIndexDescription>();
				for (Quad rule : rules(dsg, namespace, appId)) {
					Node graph = rule.getGraph();
					Node specification = rule.getSubject();
					if (!dsg.contains(graph, specification, type, NodeFactory.createURI(JFSConstants.JAZZ_INDEX_SPECIFICATION)) || repositoryJPI != null && !graph.getURI().startsWith(repositoryJPI)) {
						continue;
					}
					List<XmlRuleProperty> properties = new ArrayList<XmlRuleProperty>();
					Iterator<Quad> quads = dsg.findNG(graph, specification, NodeFactory.createURI(JFSConstants.JAZZ_INDEX), Node.ANY);
					while (quads.hasNext()) {
						Node property = quads.next().getObject();
						if (dsg.contains(graph, property, type, NodeFactory.createURI(JFSConstants.JAZZ_PROPERTY))) {
							properties.add(new XmlRuleProperty(value(dsg, graph, property, JFSConstants.JAZZ_ANCHOR), value(dsg, graph, property, JFSConstants.JAZZ_PREDICATE), value(dsg, graph, property, JFSConstants.JAZZ_OBJECT), XmlRuleProperty.ObjectType.parse(value(dsg, graph, property, JFSConstants.JAZZ_OBJECT_TYPE))));
						}
					}
					descriptions.add(new XmlIndexDescription(namespace, value(dsg, graph, specification, JFSConstants.JAZZ_ONLY_FOR_TYPE), properties.toArray(new XmlRuleProperty[properties.size()])));
				}
				return descriptions.toArray(new XmlIndexDescription[descriptions.size()]);
			} finally {
				index.dataset.end();
			}
		}
	}

	/** Writes the statistics of the store for the query optimizer; the types of optimization do not apply to TDB. */
	public void optimize(UUID optimizationId, int indexType, String... types) {
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return;
			}
			DatasetGraph dsg = index.begin(ReadWrite.READ);
			try {
				// Statistics are gathered over the union of all named graphs inside a read
				// transaction and written into the store directory; a failure is logged, not
				// thrown.
				Stats.write(new File(index.location, Names.optStats).getPath(), Stats.gather(dsg.getGraph(Quad.unionGraph)).results());
			} catch (RuntimeException e) {
				getLog().error(NLS.bind(Messages.getServerString("TDBRDFService.ErrorInStore"), index.location), e); //$NON-NLS-1$
			} finally {
				index.dataset.end();
			}
		}
	}

	/** Removes the revision graphs that no other graph references. */
	public int cleanUpUnusedVersion(int indexType, long lastProcessedTimestamp, List<String> lastProcessedURIs) {
		Index index = getIndex(indexType);
		int deleted = 0;
		synchronized (index) {
			if (!index.ensureConnected()) {
				return 0;
			}
			long start = System.currentTimeMillis();
			// A stop requested before this point is cleared with the flag, and the previous error
			// is forgotten.
			index.stopCleanUp = false;
			index.cleanUpError = null;
			DatasetGraph dsg = index.begin(ReadWrite.WRITE);
			try {
				long removed = 0;
				// Names are copied first since graphs are deleted during the loop; a stop ends the
				// loop early, yet what was removed so far is still committed.
				for (Node graph : Iter.toList(dsg.listGraphNodes())) {
					if (index.stopCleanUp) {
						break;
					}
					// Revision graphs are those whose name contains ?revision=; one goes only when
					// no quad of another graph has its name as object.
					if (graph.getURI().contains(REVISION) && !referenced(dsg, graph)) {
						removed += count(dsg, graph);
						dsg.deleteAny(graph, Node.ANY, Node.ANY, Node.ANY);
						deleted++;
					}
				}
				index.commit(-removed);
				// The start time is written after the commit; if that write fails, the removals
				// stay committed and the error is still recorded.
				index.indexPropertyManager.writePropertyValue(IndexProperty.VVCGC_LAST_RUN, String.valueOf(start));
			} catch (Exception e) {
				index.cleanUpError = e.toString();
				getLog().error(NLS.bind(Messages.getServerString("TDBRDFService.ErrorInStore"), index.location), e); //$NON-NLS-1$
			} finally {
				index.dataset.end();
			}
		}
		// persist runs after the monitor is released and takes it again; after a commit it writes,
		// as commit marks the index changed.
		persist(lastProcessedTimestamp, lastProcessedURIs, indexType);
		return deleted;
	}

	/** Rebuilds the store with a copy of its quads, which takes only the space they need. */
	public int indexesCompaction(int indexType, long lastProcessedTimestamp, List<String> lastProcessedURIs) {
		// Persisting first puts the current info graph among the quads that get copied.
		persist(lastProcessedTimestamp, lastProcessedURIs, indexType);
		Index index = getIndex(indexType);
		synchronized (index) {
			if (!index.ensureConnected()) {
				return 0;
			}
			index.compactionError = null;
			// The copy is built in a subdirectory of the store, cleared first, on a
			// non-transactional dataset graph that is synced to disk before the swap.
			File copy = new File(index.location, "compaction"); //$NON-NLS-1$
			try {
				IndexingContext.rmdir(copy, null);
				Location copyLocation = new Location(copy.getPath());
				DatasetGraph target = TDBFactory.createDatasetGraph(copyLocation);
				DatasetGraph dsg = index.begin(ReadWrite.READ);
				try {
					Iterator<Quad> quads = dsg.findNG(Node.ANY, Node.ANY, Node.ANY, Node.ANY);
					while (quads.hasNext()) {
						target.add(quads.next());
					}
				} finally {
					index.dataset.end();
				}
				TDB.sync(target);
				StoreConnection.expel(copyLocation, true);
				// The live store is disconnected before its files move; the finally block
				// reconnects whether the swap worked or not.
				index.disconnect();
				// the store files stay aside until those of the copy are in place, and come back if these cannot be
				File previous = new File(index.location, "compaction-previous"); //$NON-NLS-1$
				IndexingContext.rmdir(previous, null);
				previous.mkdir();
				try {
					for (File file : index.files()) {
						// index.properties stays in place; files() already skips the .lock files
						// and both compaction subdirectories.
						if (!IndexPropertyManager.INDEX_PROPERTIES_FILE.equals(file.getName())) {
							move(file, previous);
						}
					}
					for (File file : copy.listFiles()) {
						move(file, new File(index.location));
					}
				} catch (IOException e) {
					// Each set-aside file is moved back, replacing a copied file of the same name,
					// before the error is rethrown.
					for (File file : previous.listFiles()) {
						move(file, new File(index.location));
					}
					throw e;
				}
				IndexingContext.rmdir(previous, null);
				IndexingContext.rmdir(copy, null);
				// 1 for a compacted store, 0 when it could not connect or the compaction failed.
				return 1;
			} catch (Exception e) {
				index.compactionError = e.toString();
				getLog().error(NLS.bind(Messages.getServerString("TDBRDFService.ErrorInStore"), index.location), e); //$NON-NLS-1$
				return 0;
			} finally {
				index.ensureConnected();
			}
		}
	}

	public void stopUnusedVersionsCleanUp(int indexType) {
		// Not synchronized on the Index, which a running clean up holds; the volatile flag carries
		// the request.
		getIndex(indexType).stopCleanUp = true;
	}

	public void diagnoseUnusedVersionsCleanUp(int indexType, DiagnosticResult result) {
		Index index = getIndex(indexType);
		if (index.cleanUpError != null) {
			result.error(NLS.bind(Messages.getClientString("TDBRDFService.DiagnosticCleanUpFailed"), index.location, index.cleanUpError)); //$NON-NLS-1$
		}
	}

	public void diagnoseCompaction(int indexType, DiagnosticResult result) {
		Index index = getIndex(indexType);
		if (index.compactionError != null) {
			result.error(NLS.bind(Messages.getClientString("TDBRDFService.DiagnosticCompactionFailed"), index.location, index.compactionError)); //$NON-NLS-1$
		}
	}

	public void diagnose(int indexType, DiagnosticResult diagnostic) {
		Index index = getIndex(indexType);
		// Reports each flag left by the last connect attempts; the public URL is read again from
		// index.properties for the message, and the shutdown warning appears only when the server
		// configuration calls for the corruption check.
		if ((index.connectionProblemFlag & ConnectionProblem.ReadWritePermisssions) != 0) {
			diagnostic.error(NLS.bind(Messages.getClientString("LuceneService.DiagnosticIndexPermissions"), index.location)); //$NON-NLS-1$
		}
		if ((index.connectionProblemFlag & ConnectionProblem.IndexVersionAhead) != 0) {
			diagnostic.error(NLS.bind(Messages.getClientString("LuceneService.DiagnosticIndexVersionAhead"), index.location, new Object[] { AbstractIndexAgent.INDEX_VERSION, index.indexVersion })); //$NON-NLS-1$
		}
		if ((index.connectionProblemFlag & ConnectionProblem.PublicUrlChanged) != 0) {
			try {
				diagnostic.error(NLS.bind(Messages.getClientString("LuceneService.DiagnosticPublicUrlChanged"), index.location, new Object[] { index.publicUrlChanged(), getJtsJPIUriRoot() })); //$NON-NLS-1$
			} catch (IIndexPropertyManager.IndexPropertyException e) {
				// no matter
			}
		}
		if ((index.connectionProblemFlag & ConnectionProblem.StorageLocked) != 0) {
			diagnostic.error(NLS.bind(Messages.getClientString("LuceneService.DiagnosticStorageLocked"), index.location)); //$NON-NLS-1$
		}
		if ((index.connectionProblemFlag & ConnectionProblem.NotGraceFullyShutdown) != 0 && HttpIndexingService.mustCheckPossibleIndexesCorruption(getService(IServerConfigurationService.class), getLog())) {
			diagnostic.warn(NLS.bind(Messages.getClientString("LuceneService.DiagnosticServerNotGracefullyShutdown"), index.location)); //$NON-NLS-1$
		}
	}

	/** Persists, then announces the size of the files the backup will hold. */
	public long getBackupIndexSize(int indexType, String backupId, long lastProcessedTimestamp, List<String> lastProcessedURIs) {
		// Persists first, so the announced sizes are those of the files the backup will copy; they
		// stay under backupId until clearBackup, for backupIndexes to match its progress to this
		// total.
		persist(lastProcessedTimestamp, lastProcessedURIs, indexType);
		Index index = getIndex(indexType);
		Map<String, Long> sizes = this.backupFileSizes.get(backupId);
		if (sizes == null) {
			sizes = new ConcurrentHashMap<String, Long>();
			this.backupFileSizes.put(backupId, sizes);
		}
		long total = 0;
		synchronized (index) {
			for (File file : index.files()) {
				sizes.put(file.getPath(), file.length());
				total += file.length();
			}
		}
		return total;
	}

	/** Writes the store files and index.properties, no write taking place meanwhile. */
	public void backupIndexes(ZipOutputStream zipStream, int indexType, Map<String, Long> backupProgress, String backupId) throws IOException {
		Index index = getIndex(indexType);
		// The Index monitor is held for the whole copy, so no write changes the files while they
		// are zipped.
		synchronized (index) {
			if (!index.ensureConnected()) {
				throw new HttpIndexingService.IndexConnectionException();
			}
			Map<String, Long> sizes = this.backupFileSizes.get(backupId);
			Long progress = backupProgress.get(backupId);
			// Progress continues from what earlier stores of the same backup reported.
			long done = progress == null ? 0 : progress;
			String prefix = new File(index.consumerIndexRoot).getName() + '/' + index.locationName + '/';
			byte[] buffer = new byte[65536];
			for (File file : index.files()) {
				zipStream.putNextEntry(new ZipEntry(prefix + file.getName()));
				FileInputStream input = new FileInputStream(file);
				long length = 0;
				try {
					int read;
					while ((read = input.read(buffer)) > 0) {
						zipStream.write(buffer, 0, read);
						length += read;
						backupProgress.put(backupId, done + length);
					}
				} finally {
					input.close();
				}
				// count the announced size, so the progress ends at the announced total
				Long size = sizes == null ? null : sizes.get(file.getPath());
				// For example, a file announced at 1000 bytes that has grown to 1200 shows up to
				// done + 1200 while read, then done rises by 1000, so the total ends where
				// getBackupIndexSize said.
				done += size == null ? length : size;
				backupProgress.put(backupId, done);
			}
		}
	}

	public void clearBackup(int indexType, String backupId) {
		// Drops the announced sizes of the backup for every index; indexType is not used.
		this.backupFileSizes.remove(backupId);
	}

	/** Copies the quads of the source stores into the target store, then records the merged timestamp. */
	public boolean mergeIndex(MergeIndexService.MergedIndexInfo mergedIndexInfo, MergeIndexService.IndexInfo targetIndex, List<MergeIndexService.IndexInfo> indexesToMerge) throws IIndexPropertyManager.IndexPropertyException {
		// Works on closed directories with non-transactional dataset graphs: each source is copied
		// quad by quad into the target and released right after. A quad found in several sources
		// is stored once, since a store holds each quad once.
		Location location = new Location(canonical(targetIndex.directory.getPath()));
		long size;
		try {
			DatasetGraph dsg = TDBFactory.createDatasetGraph(location);
			for (MergeIndexService.IndexInfo indexToMerge : indexesToMerge) {
				Location sourceLocation = new Location(canonical(indexToMerge.directory.getPath()));
				try {
					Iterator<Quad> quads = TDBFactory.createDatasetGraph(sourceLocation).findNG(Node.ANY, Node.ANY, Node.ANY, Node.ANY);
					while (quads.hasNext()) {
						dsg.add(quads.next());
					}
				} finally {
					release(sourceLocation);
				}
			}
			// the info graphs of all stores make way for the merged one
			for (Node graph : Iter.toList(dsg.listGraphNodes())) {
				// The prefix match removes the info graph of every application, leaving the new
				// one, written under the null appId, as the only info graph.
				if (graph.getURI().startsWith(JFSConstants.JAZZ_INDEX_INFO_TRIPLE)) {
					dsg.deleteAny(graph, Node.ANY, Node.ANY, Node.ANY);
				}
			}
			// The size passed in counts the merged store after the old info graphs went, so the
			// info graph and index.properties record the merged total.
			size = writeInfo(dsg, infoGraph(null), mergedIndexInfo.lastProcessedTimestamp, mergedIndexInfo.lastProcessedTimestampURIs, count(dsg, Node.ANY));
			TDB.sync(dsg);
		} finally {
			release(location);
		}
		IIndexPropertyManager indexPropertyManager = new IndexPropertyManager(targetIndex.directory.getAbsolutePath(), getLog());
		writeProperties(indexPropertyManager, mergedIndexInfo.lastProcessedTimestamp, size);
		indexPropertyManager.writePropertyValue(IndexProperty.VVCGC_LAST_RUN, String.valueOf(mergedIndexInfo.vvcGCLastStartTime));
		return true;
	}

	/** Records the current index version in the info graph and index.properties of an offline store. */
	public boolean updateIndexVersion(MergeIndexService.IndexInfo indexInfo) throws IIndexPropertyManager.IndexPropertyException {
		Location location = new Location(canonical(indexInfo.directory.getPath()));
		boolean changed = false;
		try {
			DatasetGraph dsg = TDBFactory.createDatasetGraph(location);
			Node version = ResourceFactory.createTypedLiteral(Float.valueOf(AbstractIndexAgent.INDEX_VERSION)).asNode();
			// Compared by value, so a stored literal equal to the current version in another form
			// stays; every other version quad, in any graph, is replaced. index.properties is
			// written whether or not a quad changed, and the result says whether one did.
			for (Quad quad : Iter.toList(dsg.findNG(Node.ANY, Node.ANY, NodeFactory.createURI(JFSConstants.JAZZ_INDEX_VERSION), Node.ANY))) {
				if (!quad.getObject().sameValueAs(version)) {
					dsg.delete(quad);
					dsg.add(quad.getGraph(), quad.getSubject(), quad.getPredicate(), version);
					changed = true;
				}
			}
			TDB.sync(dsg);
		} finally {
			release(location);
		}
		new IndexPropertyManager(indexInfo.directory.getAbsolutePath(), getLog()).writePropertyValue(IndexProperty.INDEX_VERSION, String.valueOf(AbstractIndexAgent.INDEX_VERSION));
		return changed;
	}

	@Override
	protected synchronized void deactivate() {
		// Disconnects each registered index, which releases cluster locks and deletes the shutdown
		// markers, then drops the array, so indexes must be registered again afterwards.
		if (this.indexes != null) {
			for (int i = 0; i < this.indexes.length; i++) {
				if (this.indexes[i] != null) {
					disconnect(i);
				}
			}
			this.indexes = null;
		}
		super.deactivate();
	}

	public void startService() {
		// Start and stop drive the service's own activate and deactivate.
		activate();
	}

	public void stopService() {
		deactivate();
	}
}
