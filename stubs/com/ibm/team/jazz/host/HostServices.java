/* Stand-in for the simple framework services of the absent Jazz host: clock, server description, a one-node cluster (its
 * distributed maps are in-process maps; by the setting jfs.cluster, a cluster of that one node), permissions (no sign-in: the user is an administrator), licences (always refused),
 * OAuth (the consumer a request names in its OAuth header, if any; the consumers are the auth keys of the stored storage (or, while its write is notified, new)
 * areas, with private indexes unless the setting jfs.oauth.public.consumers names them), users, JPI mapping, statistics counters, server modes, service configurations, migrations (the states JazzServer.setMigrationState sets), provisioning, context
 * membership, configuration scopes and the distributed cache. */
package com.ibm.team.jazz.host;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.IMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.IServerConfiguration;
import com.ibm.team.repository.service.internal.IServerConfigurationService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;

public class HostServices implements ITimeService, IServerDescriptionService, IDistributedOperationService, IPermissionService,
		ILicenseService, IOAuthProviderService, IContributorService, IJPIMappingService, ICounterService, IReadOnlyModeService,
		IServerModeService, IServerConfigurationService, IMigrationProgressService, IProvisionService, IPersistentMappingService,
		IContextManagerService, IInternalVVCConfigurationCacheService, ICacheService {
	private static final String ADMINS = "JazzAdmins"; //$NON-NLS-1$

	/** A statistics counter: nothing reads the statistics, so it keeps none. */
	static final class Counter implements IScalarCounter, IRangeCounter, IIntegralRangeCounter {
	}

	private static final Counter COUNTER = new Counter();

	/** A distributed map (or, under the key "", a value) of this one node: values kept serialized, compared by value. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final class Shared<V> implements IDistributedMap<String, V, TeamRepositoryException>,
			IDistributedValue<V, TeamRepositoryException> {
		private final IDistributedMap.Serializer serializer;
		private final Map<String, Object> entries = new HashMap<String, Object>();

		Shared(IDistributedMap.Serializer serializer) {
			this.serializer = serializer;
		}

		public synchronized V get(String key) throws TeamRepositoryException {
			Object stored = entries.get(key);
			return stored == null ? null : (V) serializer.deserialize(stored);
		}

		public synchronized V putIfAbsent(String key, V value) throws TeamRepositoryException {
			V old = get(key);
			if (old == null)
				entries.put(key, serializer.serialize(value));
			return old;
		}

		public synchronized boolean replace(String key, V expected, V value) throws TeamRepositoryException {
			return entries.containsKey(key) && compareAndSet(key, expected, value);
		}

		public synchronized V remove(String key) throws TeamRepositoryException {
			V old = get(key);
			entries.remove(key);
			return old;
		}

		public V get() throws TeamRepositoryException {
			return get(""); //$NON-NLS-1$
		}

		public boolean compareAndSet(V expected, V value) throws TeamRepositoryException {
			return compareAndSet("", expected, value); //$NON-NLS-1$
		}

		private synchronized boolean compareAndSet(String key, V expected, V value) throws TeamRepositoryException {
			V old = get(key);
			if (old == null ? expected != null : !old.equals(expected))
				return false;
			if (value == null)
				entries.remove(key);
			else
				entries.put(key, serializer.serialize(value));
			return true;
		}
	}

	private final Repository repository;
	private final String publicUriRoot;
	private final Map<String, Shared<?>> shared = new HashMap<String, Shared<?>>();
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
	private final Map<String, MigrationState> migrations = new ConcurrentHashMap<String, MigrationState>();

	HostServices(Repository repository, String publicUriRoot) {
		this.repository = repository;
		this.publicUriRoot = publicUriRoot;
	}

	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public String getPublicUriRoot() {
		return publicUriRoot;
	}

	// ---- one node

	/** A one-node cluster when the setting jfs.cluster is true. */
	public boolean isInCluster() {
		return Boolean.getBoolean("jfs.cluster"); //$NON-NLS-1$
	}

	/** host:port of the public URI. */
	public String humanReadableNodeId() {
		URI uri = URI.create(publicUriRoot);
		return uri.getHost() + ':' + uri.getPort();
	}

	@SuppressWarnings("unchecked")
	public <V> IDistributedMap<String, V, TeamRepositoryException> getStringKeyedMap(String name,
			IDistributedMap.Serializer<V, ?> serializer) {
		return (Shared<V>) shared("map:" + name, serializer); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	public <V> IDistributedValue<V, TeamRepositoryException> getValueHolder(String name, IDistributedMap.Serializer<V, byte[]> serializer) {
		return (Shared<V>) shared("value:" + name, serializer); //$NON-NLS-1$
	}

	@SuppressWarnings("rawtypes")
	private synchronized Shared<?> shared(String name, IDistributedMap.Serializer serializer) {
		Shared<?> s = shared.get(name);
		if (s == null)
			shared.put(name, s = new Shared<Object>(serializer));
		return s;
	}

	// ---- users, permissions, licences, OAuth

	/** No sign-in: the user is the administrator, who has the JazzAdmins role only. */
	public void assertPermission(String role) throws PermissionDeniedException {
		if (!ADMINS.equals(role))
			throw new PermissionDeniedException("The user ADMIN does not have the role " + role); //$NON-NLS-1$
	}

	/** No licence is ever granted. */
	public void assertLicense(String licenseId) throws LicenseNotGrantedException {
		throw new LicenseNotGrantedException("The license " + licenseId + " is not granted"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The consumer of the current request (its OAuth header's oauth_consumer_key), null if none. */
	public String getCurrentConsumer() {
		return TeamServiceContext.getCurrent().getConsumerKey();
	}

	/** A consumer has no other name than its key. */
	public String getConsumerName(String consumerKey) {
		assertConsumer(consumerKey);
		return consumerKey;
	}

	/** A consumer keeps its resources in the internal (private) indexes unless the setting jfs.oauth.public.consumers names it. */
	public boolean isConsumerPrivate(String consumerKey) {
		assertConsumer(consumerKey);
		return !publicConsumers().contains(consumerKey);
	}

	/** The consumers with indexes of their own: the comma list of the setting jfs.oauth.public.consumers. */
	private static List<String> publicConsumers() {
		return Arrays.asList(System.getProperty("jfs.oauth.public.consumers", "").split(",")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void assertConsumer(String consumerKey) {
		if (!Repository.INTERNAL_CONSUMER.equals(consumerKey) && !repository.queries.knownAuthKeys().contains(consumerKey)
				&& !publicConsumers().contains(consumerKey) && (consumerKey == null || !consumerKey.equals(repository.notifiedConsumer.get())))
			throw new IllegalArgumentException("Unknown consumer " + consumerKey); //$NON-NLS-1$
	}

	public String getURIForContributor(IContributorHandle contributor) {
		String id = contributor.getItemId().getUuidValue();
		return publicUriRoot + "users/" + (Contributor.ADMIN_UUID.equals(contributor.getItemId()) ? "ADMIN" : id); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The only user, an administrator, belongs to every context. */
	public boolean isUserInContextURL(String contextUrl) {
		return contextUrl != null;
	}

	// ---- URLs, modes, configurations

	/** The public URI of this server never changed, so its Jazz public identifiers are its URLs. */
	public String urlToJpi(String url) {
		return url;
	}

	public String jpiToUrl(String jpi) {
		return jpi;
	}

	/** Read-only when the data directory cannot be written. */
	public boolean isReadOnlyMode() {
		return !repository.getDataDir().canWrite();
	}

	/** An application server unless its context root is the Jazz Team Server's ("jts"). */
	public boolean isThisApplication() {
		String path = URI.create(publicUriRoot).getPath();
		return !"jts".equals(path == null ? "" : path.replace("/", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The configuration properties of the registered service of that class ("true"/"false" as Booleans). */
	public IServerConfiguration getConfiguration(final String id) {
		return new IServerConfiguration() {
			public Map<String, Object> getPropertiesMap() {
				Map<String, Object> result = new HashMap<String, Object>();
				AbstractService service = service(id);
				if (service != null)
					for (Map.Entry<String, Object> e : service.getConfigProperties().entrySet()) {
						Object v = e.getValue();
						boolean bool = v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v)); //$NON-NLS-1$ //$NON-NLS-2$
						result.put(e.getKey(), bool ? Boolean.valueOf((String) v) : v);
					}
				return result;
			}
		};
	}

	private static AbstractService service(String className) {
		try {
			for (Class<?> c = Class.forName(className); c != null; c = c.getSuperclass())
				for (Class<?> type : c.getInterfaces()) {
					Object service = ServiceRegistry.lookup(type);
					if (service instanceof AbstractService && service.getClass().getName().equals(className))
						return (AbstractService) service;
				}
		} catch (ClassNotFoundException e) {
			// no such service
		}
		return null;
	}

	/** Whether the migration of some application storage is started or in progress. */
	public boolean isMigrationInProgress() {
		for (MigrationState state : migrations.values())
			if (state.getValue() == 1 || state.getValue() == 2)
				return true;
		return false;
	}

	/** The migration state of that application's storage, NOT_NEEDED if none was set. */
	public IMigrationStatus getMigrationStatus(final String consumerKey) {
		return new IMigrationStatus() {
			public String getState() {
				MigrationState state = consumerKey == null ? null : migrations.get(consumerKey);
				return (state == null ? MigrationState.NOT_NEEDED : state).name();
			}
		};
	}

	void setMigrationState(String storageId, MigrationState state) {
		migrations.put(storageId, state);
	}

	/** The application's configuration directory (as a file URL) is the data directory. */
	public String getContextConfigurationUrl() {
		return repository.getDataDir().toURI().toString();
	}

	/** A resource is in the scope of configurations (storage areas or resources, by URL) when it is one or lies below one. */
	public IVVCQueryFilterExecutor getQueryFilterExecutor(final List<String> configurationUris, QueryExecutorContext context) {
		return new IVVCQueryFilterExecutor() {
			public boolean checkQueryScopeFor(String resourceUri) {
				for (String c : configurationUris)
					if (resourceUri.equals(c) || resourceUri.startsWith(c.endsWith("/") ? c : c + '/')) //$NON-NLS-1$
						return true;
				return false;
			}
		};
	}

	// ---- counters

	public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String label) {
		return COUNTER;
	}

	public IRangeCounter createRangeCounter(String group, String name, String label) {
		return COUNTER;
	}

	public IScalarCounter createScalarCounter(String group, String name, String label) {
		return COUNTER;
	}

	public void incrementCounter(IScalarCounter counter, long amount) {
	}

	public void updateCounter(IRangeCounter counter, double value) {
	}

	public void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value) {
	}

	// ---- the cache (of this node)

	public Object get(String region, String key) {
		return cache.get(region + '\n' + key);
	}

	public void set(String region, String key, Object value) {
		if (value == null)
			cache.remove(region + '\n' + key);
		else
			cache.put(region + '\n' + key, value);
	}

	public void remove(String region, String key) {
		cache.remove(region + '\n' + key);
	}
}
