/* Stand-in for the Jazz repository (database + JFS resource storage) of the absent host: the items and resource states
 * (with their history), the content files, and the data services over them, all in one data directory: repository.ser
 * (the serialized items, written after each outermost commit and on close) and content/<contentId>. */
package com.ibm.team.jazz.host;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.jfs.app.http.HttpConflictException;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.cache.service.IQueryResultsCache;
import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.ResourceWriteTransaction;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IIndexDescriptionHandle;
import com.ibm.team.jfs.resource.IIndexerHandle;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.impl.ApplicationStorageAreaImpl;
import com.ibm.team.jfs.resource.internal.impl.ItemImpl;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.service.IHttpResourceService;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryInitializerContext;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IServerConfigurationService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

public class Repository implements IRepositoryItemService, IResourceServiceInternal, IHttpResourceService,
		IHttpResourceServiceInternal, IContentService, IInternalContentService, ICachedContentService,
		IRepositoryInitializerContext, IQueryResultsCache {
	static final String INTERNAL_CONSUMER = "internal_consumer"; //$NON-NLS-1$
	static final String FULL_TEXT_SERVICE = "com.ibm.team.fulltext.common.service.IFullTextService"; //$NON-NLS-1$
	/** The files of the repository's data in the data directory: the items, and the content files. */
	static final String STATE_FILE = "repository.ser", CONTENT_DIR = "content"; //$NON-NLS-1$ //$NON-NLS-2$
	static final String FULL_TEXT_DIAGNOSTIC_SERVICE = "com.ibm.team.fulltext.service.internal.IFullTextDiagnosticService"; //$NON-NLS-1$
	private static final Log LOG = LogFactory.getLog(Repository.class);

	/** A handle on an item, and on one of its states when the state id is set. */
	public static final class Handle implements IResourceHandle, IIndexerHandle, IIndexDescriptionHandle, Serializable {
		private static final long serialVersionUID = 1L;
		private final UUID itemId;
		private final UUID stateId;

		Handle(UUID itemId, UUID stateId) {
			this.itemId = itemId;
			this.stateId = stateId;
		}

		public UUID getItemId() {
			return itemId;
		}

		public UUID getStateId() {
			return stateId;
		}

		public boolean hasFullState() {
			return false;
		}

		@Override
		public String toString() {
			return itemId + (stateId == null ? "" : "@" + stateId); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Stored content; its bytes are the file content/<id>. */
	static final class Content implements IContent, Serializable {
		private static final long serialVersionUID = 1L;
		private final UUID id;
		private final long length;
		private final String encoding;
		private final String contentType;

		Content(UUID id, long length, String encoding, String contentType) {
			this.id = id;
			this.length = length;
			this.encoding = encoding;
			this.contentType = contentType;
		}

		public UUID getContentId() {
			return id;
		}

		public long getRawLength() {
			return length;
		}

		public String getCharacterEncoding() {
			return encoding;
		}

		public String getContentType() {
			return contentType;
		}
	}

	/** What repository.ser holds: the repository id, the last modified time handed out, every item with its states. */
	private static final class State implements Serializable {
		private static final long serialVersionUID = 1L;
		final UUID rootId = UUID.generate();
		long lastModified;
		final LinkedHashMap<UUID, ArrayList<ItemImpl>> items = new LinkedHashMap<UUID, ArrayList<ItemImpl>>();
	}

	private final File dataDir;
	private final File contentDir;
	private final File stateFile;
	private final boolean isNew;
	private State state;
	/** The states by state id, and the item of each resource URI (indexes over state.items). */
	private final Map<UUID, ItemImpl> states = new HashMap<UUID, ItemImpl>();
	private final Map<String, UUID> uris = new HashMap<String, UUID>();
	final Transactions transactions = new Transactions(this);
	final RepositoryQueries queries = new RepositoryQueries(this);
	final HostServices host;
	private final FullTextService fullText;
	private final ThreadLocal<String> rememberedConsumer = new ThreadLocal<String>();
	/** The consumer whose write this thread notifies: known to the OAuth stand-in before its new storage area is saved. */
	final ThreadLocal<String> notifiedConsumer = new ThreadLocal<String>();

	/** Loads the repository the data directory holds, or creates a new one there. */
	public Repository(File dataDir, String publicUriRoot) {
		this.dataDir = dataDir.getAbsoluteFile();
		contentDir = new File(this.dataDir, CONTENT_DIR);
		stateFile = new File(this.dataDir, STATE_FILE);
		if (!contentDir.isDirectory() && !contentDir.mkdirs())
			throw new IllegalStateException("Cannot create " + contentDir); //$NON-NLS-1$
		isNew = !stateFile.isFile();
		try {
			state = isNew ? new State() : load();
			reindex();
			if (isNew)
				save();
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		host = new HostServices(this, publicUriRoot);
		fullText = new FullTextService(new File(this.dataDir, "fulltext")); //$NON-NLS-1$
	}

	/** Whether the data directory held no repository before. */
	public boolean isNew() {
		return isNew;
	}

	File getDataDir() {
		return dataDir;
	}

	/** Registers the stand-ins of the framework services (and the work-item full-text service) of the host. */
	public void registerServices() {
		ServiceRegistry.register(IRepositoryItemService.class, this);
		ServiceRegistry.register(IResourceService.class, this);
		ServiceRegistry.register(IResourceServiceInternal.class, this);
		ServiceRegistry.register(IHttpResourceService.class, this);
		ServiceRegistry.register(IHttpResourceServiceInternal.class, this);
		ServiceRegistry.register(IContentService.class, this);
		ServiceRegistry.register(IInternalContentService.class, this);
		ServiceRegistry.register(ICachedContentService.class, this);
		ServiceRegistry.register(IQueryResultsCache.class, this);
		ServiceRegistry.register(IServerQueryService.class, queries);
		ServiceRegistry.register(IQueryService.class, queries);
		ServiceRegistry.register(ITransactionService.class, transactions);
		ServiceRegistry.register(IInternalTransactionService.class, transactions);
		ServiceRegistry.register(IInternalAsynchronousTaskSchedulerService.class, transactions);
		ServiceRegistry.register(ITimeService.class, host);
		ServiceRegistry.register(IServerDescriptionService.class, host);
		ServiceRegistry.register(IDistributedOperationService.class, host);
		ServiceRegistry.register(IPermissionService.class, host);
		ServiceRegistry.register(ILicenseService.class, host);
		ServiceRegistry.register(IOAuthProviderService.class, host);
		ServiceRegistry.register(IContributorService.class, host);
		ServiceRegistry.register(IJPIMappingService.class, host);
		ServiceRegistry.register(ICounterService.class, host);
		ServiceRegistry.register(IReadOnlyModeService.class, host);
		ServiceRegistry.register(IServerModeService.class, host);
		ServiceRegistry.register(IServerConfigurationService.class, host);
		ServiceRegistry.register(IMigrationProgressService.class, host);
		ServiceRegistry.register(IProvisionService.class, host);
		ServiceRegistry.register(IPersistentMappingService.class, host);
		ServiceRegistry.register(IContextManagerService.class, host);
		ServiceRegistry.register(IInternalVVCConfigurationCacheService.class, host);
		ServiceRegistry.register(ICacheService.class, host);
		fullText.start();
		OsgiServicesManager.INSTANCE.register(FULL_TEXT_SERVICE, fullText);
		OsgiServicesManager.INSTANCE.register(FULL_TEXT_DIAGNOSTIC_SERVICE, fullText);
	}

	/** The post-outermost-transaction task that ITransactionService.executeTaskAfterCurrentOutermostTransaction runs by id. */
	public void registerPostOutermostTransactionTask(AbstractPostOutermostTransactionTask task) {
		transactions.registerTask(task);
	}

	/** Creates or updates storage/<area>/<name> (the storage area itself when name is empty); returns the new state. */
	public IResource store(final String area, final String name, final String contentType, InputStream content)
			throws TeamRepositoryException {
		final boolean isArea = name == null || name.length() == 0;
		final String areaUri = "storage/" + area; //$NON-NLS-1$
		final String uri = isArea ? areaUri : areaUri + '/' + name;
		final String mediaType = mediaType(contentType);
		final IContent stored = storeContent(mediaType, charset(contentType), content);
		return transactions.runInTransaction(false, new ITransactionRunnable<IResource>() {
			public IResource run() throws TeamRepositoryException {
				if (!isArea && live(areaUri) == null) {
					ResourceImpl storageArea = workingCopy(areaUri, true); // a deleted area comes back as it was
					if (storageArea.getContent() == null) {
						((ApplicationStorageAreaImpl) storageArea).setAuthKey(host.getCurrentConsumer()); // a new area is its consumer's
						storageArea.setContent(storeContent(ContentTypes.CT_TEXT_PLAIN, null, new ByteArrayInputStream(new byte[0])));
						storageArea.setContentType(ContentTypes.CT_TEXT_PLAIN);
					}
					storageArea.setArchived(false);
					write(storageArea);
				}
				ResourceImpl resource = workingCopy(uri, isArea);
				resource.setContent(stored);
				resource.setContentType(mediaType);
				resource.setArchived(false);
				return write(resource);
			}
		});
	}

	/** The current state of storage/<area>/<name> (the area when name is empty), null if absent or deleted. */
	public IResource fetch(String area, String name) throws TeamRepositoryException {
		return live("storage/" + area + (name == null || name.length() == 0 ? "" : '/' + name)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Deletes storage/<area>/<name>: a new, archived state; false if absent or already deleted. */
	public boolean delete(String area, String name) throws TeamRepositoryException {
		return archive(fetch(area, name));
	}

	/** Creates or updates the baseline baselines/<id>: an application storage area, saved as the JFS resource service does. */
	public IResource storeBaseline(String id, String contentType, InputStream content) throws TeamRepositoryException {
		ResourceImpl baseline = workingCopy("baselines/" + id, true); //$NON-NLS-1$
		baseline.setContent(storeContent(mediaType(contentType), charset(contentType), content));
		baseline.setContentType(mediaType(contentType));
		baseline.setArchived(false);
		return write(baseline);
	}

	/** The current state of baselines/<id>, null if absent or archived. */
	public IResource fetchBaseline(String id) {
		return live("baselines/" + id); //$NON-NLS-1$
	}

	/** Archives baselines/<id>; false if absent or already archived. */
	public boolean deleteBaseline(String id) throws TeamRepositoryException {
		return archive(fetchBaseline(id));
	}

	private boolean archive(final IResource current) throws TeamRepositoryException {
		if (current == null)
			return false;
		transactions.runInTransaction(false, new ITransactionRunnable<IResource>() {
			public IResource run() throws TeamRepositoryException {
				ResourceImpl archived = (ResourceImpl) ((ItemImpl) current).getWorkingCopy();
				archived.setArchived(true);
				return write(archived);
			}
		});
		return true;
	}

	/** Writes the repository to disk, drops unreferenced content files, stops the full-text stand-in. */
	public synchronized void close() {
		try {
			save();
		} catch (TeamRepositoryException e) {
			LOG.error(e.getMessage(), e);
		}
		Set<String> used = new HashSet<String>();
		for (ItemImpl s : states.values())
			if (s instanceof ResourceImpl && ((ResourceImpl) s).getContent() != null)
				used.add(((ResourceImpl) s).getContent().getContentId().getUuidValue());
		File[] files = contentDir.listFiles();
		if (files != null)
			for (File f : files)
				if (!used.contains(f.getName()) && !f.delete())
					LOG.warn("Cannot delete " + f); //$NON-NLS-1$
		fullText.stop();
	}

	// ---- the write path of the JFS resource service: a notified ResourceWriteTransaction in a transaction

	/** Saves a resource state as the resource service does, telling the indexing service of the change. */
	private IResource write(final IResource resource) throws TeamRepositoryException {
		return transactions.runInTransaction(false, new ITransactionRunnable<IResource>() {
			public IResource run() throws TeamRepositoryException {
				final IResource[] saved = new IResource[1];
				ResourceWriteTransaction tx = new ResourceWriteTransaction() {
					@Override
					public IResourceHandle runWithResult() throws Exception {
						saved[0] = basicSaveResource(resource);
						return saved[0];
					}
				};
				IHttpIndexingService indexing = ServiceRegistry.lookup(IHttpIndexingService.class);
				String consumerKey = authKeyOf(resource);
				ChangeNotifier notifier;
				notifiedConsumer.set(consumerKey);
				try {
					notifier = indexing == null ? null : indexing.changeNotifier(consumerKey == null ? INTERNAL_CONSUMER : consumerKey);
				} finally {
					notifiedConsumer.remove();
				}
				try {
					ResourceWriteTransaction.runWriteTransaction(tx,
							notifier == null ? null : resource.getUri() + '#' + UUID.generate().getUuidValue(), notifier,
							transactions, transactions, Repository.this);
				} catch (JfsException e) {
					throw new TeamRepositoryException(e);
				}
				return saved[0];
			}
		});
	}

	private synchronized ResourceImpl workingCopy(String uri, boolean isArea) {
		ResourceImpl current = current(uri);
		ResourceImpl r = current != null ? (ResourceImpl) current.getWorkingCopy()
				: isArea ? new ApplicationStorageAreaImpl() : new ResourceImpl();
		r.setUri(uri);
		if (current == null) {
			r.setContextId(IContext.PUBLIC);
			r.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
		}
		return r;
	}

	/** The current state of the resource of that URI (archived or not), or null. */
	synchronized ResourceImpl current(String uri) {
		UUID id = uri == null ? null : uris.get(uri);
		return id == null ? null : (ResourceImpl) last(state.items.get(id));
	}

	synchronized ResourceImpl live(String uri) {
		ResourceImpl r = current(uri);
		return r == null || r.isArchived() ? null : r;
	}

	/** The auth key of the application storage area of a resource (itself if it is one), null if none. */
	synchronized String authKeyOf(IResource resource) {
		IResource area = resource;
		if (!(resource instanceof IApplicationStorageArea)) {
			area = null;
			if (resource.getStorageArea() != null)
				area = (IResource) last(state.items.get(resource.getStorageArea().getItemId()));
			if (area == null && resource.getUri() != null)
				area = current(areaUriOf(resource.getUri()));
		}
		return area instanceof IApplicationStorageArea ? ((IApplicationStorageArea) area).getAuthKey() : null;
	}

	/** The URI of the nearest storage area above a "storage/..." URI that exists, else its parent; null if not below storage/. */
	private String areaUriOf(String uri) {
		if (!uri.startsWith("storage/")) //$NON-NLS-1$
			return null;
		String parent = null;
		for (int slash = uri.lastIndexOf('/'); slash > "storage".length(); slash = uri.lastIndexOf('/', slash - 1)) { //$NON-NLS-1$
			String prefix = uri.substring(0, slash);
			if (parent == null)
				parent = prefix;
			if (uris.containsKey(prefix))
				return prefix;
		}
		return parent;
	}

	/** The current states of every item. */
	synchronized List<ItemImpl> currentItems() {
		List<ItemImpl> result = new ArrayList<ItemImpl>(state.items.size());
		for (List<ItemImpl> history : state.items.values())
			result.add(last(history));
		return result;
	}

	private static ItemImpl last(List<ItemImpl> history) {
		return history == null || history.isEmpty() ? null : history.get(history.size() - 1);
	}

	// ---- storage of states, transactions, persistence

	/** Saves a copy of the item as its new state (new state id, modified time), keeping the states of resources. */
	private synchronized ItemImpl saveState(IItem item) throws TeamRepositoryException {
		if (!(item instanceof ItemImpl))
			throw new TeamRepositoryException("Cannot store " + item); //$NON-NLS-1$
		ItemImpl s = (ItemImpl) ((ItemImpl) item).getWorkingCopy();
		Timestamp now = new Timestamp(state.lastModified = Math.max(System.currentTimeMillis(), state.lastModified + 1));
		if (s instanceof ResourceImpl) {
			ResourceImpl r = (ResourceImpl) s;
			if (r.getUri() == null)
				throw new TeamRepositoryException("A resource without URI"); //$NON-NLS-1$
			if (uris.containsKey(r.getUri()))
				r.setItemId(uris.get(r.getUri()));
			ResourceImpl previous = (ResourceImpl) last(state.items.get(r.getItemId()));
			r.setPredecessorState(previous == null ? null : previous.getStateHandle());
			if (r.getCreated() == null)
				r.setCreated(previous != null && previous.getCreated() != null ? previous.getCreated() : now);
			if (r.getCreator() == null)
				r.setCreator(previous != null && previous.getCreator() != null ? previous.getCreator() : admin());
			r.setModifiedBy(admin());
			r.setChangeId(null);
			UUID area = r.getStorageArea() != null ? r.getStorageArea().getItemId()
					: r instanceof IApplicationStorageArea ? null : uris.get(areaUriOf(r.getUri()));
			r.setStorageArea(area == null ? null : new Handle(area, null));
		}
		s.setStateId(UUID.generate());
		s.setModified(now);
		touch(s.getItemId());
		ArrayList<ItemImpl> history = state.items.get(s.getItemId());
		unindex(history);
		if (history == null)
			state.items.put(s.getItemId(), history = new ArrayList<ItemImpl>());
		else if (!(s instanceof ResourceImpl))
			history.clear(); // simple items keep their current state only
		history.add(s);
		index(s.getItemId(), history);
		changed();
		return s;
	}

	private synchronized void remove(UUID itemId) throws TeamRepositoryException {
		if (!state.items.containsKey(itemId))
			return;
		touch(itemId);
		unindex(state.items.remove(itemId));
		changed();
	}

	private static ContributorHandle admin() {
		ContributorHandle admin = new ContributorHandle();
		admin.setItemId(Contributor.ADMIN_UUID);
		return admin;
	}

	/** Remembers the states of an item before the current transaction changes it. */
	private void touch(UUID itemId) {
		Transactions.Tx tx = transactions.current();
		if (tx != null && !tx.before.containsKey(itemId)) {
			List<ItemImpl> history = state.items.get(itemId);
			tx.before.put(itemId, history == null ? null : new ArrayList<ItemImpl>(history));
		}
	}

	/** Outside a transaction a change is written at once, inside one at its outermost commit. */
	private void changed() throws TeamRepositoryException {
		if (transactions.current() == null)
			save();
	}

	synchronized void commit(Transactions.Tx tx) throws TeamRepositoryException {
		if (!tx.before.isEmpty())
			save();
	}

	synchronized void rollback(Transactions.Tx tx) {
		if (tx.before.isEmpty())
			return;
		for (Map.Entry<UUID, List<ItemImpl>> e : tx.before.entrySet())
			if (e.getValue() == null)
				state.items.remove(e.getKey());
			else
				state.items.put(e.getKey(), new ArrayList<ItemImpl>(e.getValue()));
		reindex();
		try {
			save();
		} catch (TeamRepositoryException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	private void index(UUID itemId, List<ItemImpl> history) {
		for (ItemImpl s : history)
			states.put(s.getStateId(), s);
		if (last(history) instanceof ResourceImpl)
			uris.put(((ResourceImpl) last(history)).getUri(), itemId);
	}

	private void unindex(List<ItemImpl> history) {
		if (history == null)
			return;
		for (ItemImpl s : history)
			states.remove(s.getStateId());
		if (last(history) instanceof ResourceImpl)
			uris.remove(((ResourceImpl) last(history)).getUri());
	}

	private void reindex() {
		states.clear();
		uris.clear();
		for (Map.Entry<UUID, ArrayList<ItemImpl>> e : state.items.entrySet())
			index(e.getKey(), e.getValue());
	}

	private State load() throws TeamRepositoryException {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(stateFile)));
			try {
				return (State) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new TeamRepositoryException("Cannot read " + stateFile, e); //$NON-NLS-1$
		}
	}

	private synchronized void save() throws TeamRepositoryException {
		File tmp = new File(dataDir, stateFile.getName() + ".tmp"); //$NON-NLS-1$
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			try {
				out.writeObject(state);
			} finally {
				out.close();
			}
			Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new TeamRepositoryException("Cannot write " + stateFile, e); //$NON-NLS-1$
		}
	}

	// ---- content

	/** Stores bytes; without a character encoding they are taken as UTF-8 (the indexers read them with it). */
	private Content storeContent(String contentType, String encoding, InputStream data) throws TeamRepositoryException {
		if (encoding == null || encoding.length() == 0)
			encoding = "UTF-8"; //$NON-NLS-1$
		UUID id = UUID.generate();
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(contentDir, id.getUuidValue())));
			try {
				return new Content(id, StreamUtil.copyAllBytes(data, out), encoding, contentType);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** A content type without its parameters: the media type. */
	private static String mediaType(String contentType) {
		return contentType.split(";")[0].trim(); //$NON-NLS-1$
	}

	/** The charset parameter of a media type, or null. */
	private static String charset(String contentType) {
		int i = contentType == null ? -1 : contentType.toLowerCase(Locale.ENGLISH).indexOf("charset="); //$NON-NLS-1$
		if (i < 0)
			return null;
		String value = contentType.substring(i + "charset=".length()); //$NON-NLS-1$
		int semi = value.indexOf(';');
		return (semi < 0 ? value : value.substring(0, semi)).replace("\"", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public InputStream retrieveContent(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		if (content == null)
			throw new ContentNotFound("No content"); //$NON-NLS-1$
		try {
			return new BufferedInputStream(new FileInputStream(new File(contentDir, content.getContentId().getUuidValue())));
		} catch (FileNotFoundException e) {
			throw new ContentNotFound("No content " + content.getContentId()); //$NON-NLS-1$
		}
	}

	public void retrieveApplicationManagedContent(IContent content, OutputStream out) throws TeamRepositoryException {
		try {
			basicRetrieveContent(content, out);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void basicRetrieveContent(IContent content, OutputStream out) throws TeamRepositoryException, IOException {
		InputStream in = retrieveContent(content, null);
		try {
			StreamUtil.copyAllBytes(in, out);
		} finally {
			in.close();
		}
	}

	public IContent storeContent2(String contentType, String characterEncoding, InputStream data, long length, UUID predecessor)
			throws TeamRepositoryException {
		return storeContent(contentType, characterEncoding, data);
	}

	public IContent saveContent(String contentType, String characterEncoding, InputStream data, long length,
			IProgressMonitor monitor) throws TeamRepositoryException {
		return storeContent(contentType, characterEncoding, data);
	}

	public IContent saveContent(String contentType, String characterEncoding, IProgressMonitor monitor, long length,
			CachedContent data) throws TeamRepositoryException {
		return storeContent(contentType, characterEncoding, data.getInputStream());
	}

	public IContent basicSaveContent(String contentType, String characterEncoding, long length, InputStream data)
			throws TeamRepositoryException {
		return storeContent(contentType, characterEncoding, data);
	}

	public CachedContent createCachedContent(long sizeHint) {
		return new CachedContent();
	}

	// ---- IRepositoryItemService

	public synchronized IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
		IItem item = item(handle);
		if (item == null)
			throw new ItemNotFoundException("No item " + handle.getItemId()); //$NON-NLS-1$
		return item;
	}

	public synchronized IItem[] fetchItems(IItemHandle[] handles, String[] properties) {
		IItem[] items = new IItem[handles.length];
		for (int i = 0; i < handles.length; i++)
			items[i] = handles[i] == null ? null : item(handles[i]);
		return items;
	}

	/** The current state of an item (users are items too: the administrator is the only one), or null. */
	private IItem item(IItemHandle handle) {
		final UUID id = handle.getItemId();
		if (handle instanceof IContributorHandle)
			return !Contributor.ADMIN_UUID.equals(id) ? null : new Contributor() {
				public UUID getItemId() {
					return id;
				}

				public boolean hasFullState() {
					return true;
				}
			};
		return last(state.items.get(id));
	}

	public synchronized IItem fetchState(IAuditableHandle handle, String[] properties) throws TeamRepositoryException {
		UUID stateId = handle instanceof Handle ? ((Handle) handle).getStateId()
				: handle instanceof AuditableHandle ? ((AuditableHandle) handle).getStateId() : null;
		IItem s = stateId == null ? last(state.items.get(handle.getItemId())) : states.get(stateId);
		if (s == null || !s.getItemId().equals(handle.getItemId()))
			throw new ItemNotFoundException("No state " + stateId + " of item " + handle.getItemId()); //$NON-NLS-1$ //$NON-NLS-2$
		return s;
	}

	public synchronized IItem[] fetchStates(IAuditableHandle[] handles, String[] properties) {
		IItem[] items = new IItem[handles.length];
		for (int i = 0; i < handles.length; i++) {
			try {
				items[i] = handles[i] == null ? null : fetchState(handles[i], properties);
			} catch (TeamRepositoryException e) {
				items[i] = null;
			}
		}
		return items;
	}

	@SuppressWarnings("unchecked")
	public <T extends IItem> T saveItem(T item) throws TeamRepositoryException {
		return (T) saveState(item);
	}

	public void deleteItem(IItemHandle handle) throws TeamRepositoryException {
		remove(handle.getItemId());
	}

	public IItemHandle getRepositoryRoot() {
		return new Handle(state.rootId, null);
	}

	// ---- IRepositoryInitializerContext: seed items keep the item ids they are given

	public void addNewSimpleItem(IItem item, UUID fixedItemId) throws TeamRepositoryException {
		((ItemImpl) item).setItemId(fixedItemId);
		saveState(item);
	}

	public void addNewAuditable(IItem auditable, UUID fixedItemId) throws TeamRepositoryException {
		((ItemImpl) auditable).setItemId(fixedItemId);
		saveState(auditable);
	}

	public IContentService getContentService() {
		return this;
	}

	// ---- the JFS resource services

	public void rememberCurrentConsumer() {
		rememberedConsumer.set(host.getCurrentConsumer());
	}

	public void forgetCurrentConsumer() {
		rememberedConsumer.remove();
	}

	public synchronized IResource basicFetchResource(IItemHandle handle, String[] properties) throws TeamRepositoryException {
		IItem item = last(state.items.get(handle.getItemId()));
		if (!(item instanceof IResource))
			throw new ItemNotFoundException("No resource " + handle.getItemId()); //$NON-NLS-1$
		return (IResource) item;
	}

	public IResource basicFetchState(IResourceHandle handle) throws TeamRepositoryException {
		return (IResource) fetchState(handle, COMPLETE);
	}

	public IResource basicFindPredecessor(IResource resource) throws TeamRepositoryException {
		return resource.getPredecessorState() == null ? null : (IResource) fetchState(resource.getPredecessorState(), COMPLETE);
	}

	public synchronized boolean resourceExists(String uri, UUID stateId) {
		UUID id = uris.get(uri);
		ItemImpl s = stateId == null ? null : states.get(stateId);
		return id != null && (stateId == null || s != null && s.getItemId().equals(id));
	}

	/** The resources the indexes never hold: all but "storage/", "baselines/", "reindex/" and "changes/" ones. */
	public boolean mustBeIgnored(String uri) {
		return !(uri.startsWith("storage/") || uri.startsWith("baselines/") || uri.startsWith("reindex/") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| uri.startsWith("changes/")); //$NON-NLS-1$
	}

	public String getRepositoryRootId() {
		return state.rootId.getUuidValue();
	}

	public boolean isMigrating() {
		return host.isMigrationInProgress();
	}

	public void setAdminContextForThisThread() {
		TeamServiceContext.getCurrent().setUserid("ADMIN"); //$NON-NLS-1$
	}

	public IResource basicGetResourceByUri(String uri) {
		return current(uri);
	}

	public IResource createResource() {
		return new ResourceImpl();
	}

	/** A new storage area, owned by the consumer of the current (or remembered) request if asked. */
	public IApplicationStorageArea createApplicationStorageArea(boolean forCurrentConsumer) {
		ApplicationStorageAreaImpl area = new ApplicationStorageAreaImpl();
		if (forCurrentConsumer)
			area.setAuthKey(rememberedConsumer.get() != null ? rememberedConsumer.get() : host.getCurrentConsumer());
		return area;
	}

	public IResource basicSaveResource(IResource resource) throws TeamRepositoryException {
		return (IResource) saveState(resource);
	}

	/** Removes the resource and its states (the cached query pages use it). */
	public void basicDeleteResource(IResource resource) throws TeamRepositoryException {
		remove(resource.getItemId());
	}

	/** Saves as the HTTP resource service does (the indexing service is told); 409 for a stale or duplicate state. */
	public IResource saveResource(IResource resource) throws TeamRepositoryException, HttpConflictException {
		ResourceImpl current = current(resource.getUri());
		UUID expected = resource.getStateId();
		if (current != null && (expected == null ? !current.isArchived() : !expected.equals(current.getStateId())))
			throw new HttpConflictException("The resource " + resource.getUri() + " was modified or exists"); //$NON-NLS-1$ //$NON-NLS-2$
		return write(resource);
	}

	/** Drops every cached query page ("caches/..."). */
	public void purge() {
		for (ItemImpl item : currentItems())
			if (item instanceof ResourceImpl && ((ResourceImpl) item).getUri().startsWith("caches/")) //$NON-NLS-1$
				try {
					remove(item.getItemId());
				} catch (TeamRepositoryException e) {
					LOG.error(e.getMessage(), e);
				}
	}
}
