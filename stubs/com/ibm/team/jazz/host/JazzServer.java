/* Stand-in for the Jazz Team Server (absent): reads plugin.xml through the Eclipse extension registry, creates, configures,
 * registers and activates the services it declares over the stand-in Repository, runs the component initializers of a new
 * repository and the scheduled tasks, and serves the REST services (plus the storage, baseline, migration and search front
 * ends, and the diagnostics page) under /jazz/ (or the context root of the setting jfs.context.root). */
package com.ibm.team.jazz.host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.lucene.AbstractLuceneQueryResults;
import com.ibm.team.jfs.indexing.service.internal.lucene.ISearchContext;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneQueryPage;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneService;
import com.ibm.team.jfs.indexing.service.internal.lucene.StreamingQueryResults;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Atom;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.migration.AbstractMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.service.AbstractRepositoryComponentInitializer;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;

public class JazzServer {
	/** The contributor (bundle) name of plugin.xml. */
	public static final String BUNDLE = "com.ibm.team.jfs.indexing"; //$NON-NLS-1$
	private static final String LOCK_FILE = "server.lock"; //$NON-NLS-1$
	/** Extension points whose elements are services (themselves or through an <extensionService> child). */
	private static final String[] SERVICE_POINTS = { "com.ibm.team.repository.service.serviceProvider", //$NON-NLS-1$
			"com.ibm.team.repository.service.asynchronousTask", "com.ibm.team.repository.service.postOutermostTransactionTask", //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.team.repository.service.diagnostics", "com.ibm.team.repository.migration.handlers", //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.team.repository.db.createTablesParticipants" }; //$NON-NLS-1$
	private static final String REST_POINT = "com.ibm.team.repository.service.restServices"; //$NON-NLS-1$
	private static final String INITIALIZER_POINT = "com.ibm.team.repository.service.componentInitializers"; //$NON-NLS-1$
	/** The extension point of the repotools commands. */
	public static final String COMMAND_POINT = "com.ibm.team.repotools.commands"; //$NON-NLS-1$
	private static final Log LOG = LogFactory.getLog(JazzServer.class);
	private static final Pattern OAUTH_CONSUMER = Pattern.compile("^OAuth\\b.*\\boauth_consumer_key=\"([^\"]*)\""); //$NON-NLS-1$
	private static volatile JazzServer current;

	private final File dataDir;
	private final Object registryToken = new Object();
	private IExtensionRegistry registry;
	private Repository repository;
	private boolean newRepository;
	private String publicUriRoot;
	private Server jetty;
	/** Whether another process serves this data directory (then the repository is left as it is). */
	private boolean besideServer;
	private RandomAccessFile lockFile;
	private ScheduledExecutorService scheduler;
	/** Services in activation order, with their provided interfaces. */
	private final Map<AbstractService, List<Class<?>>> active = new LinkedHashMap<AbstractService, List<Class<?>>>();
	private final Map<String, AbstractService> restServices = new LinkedHashMap<String, AbstractService>();
	private final Map<String, AbstractAutoScheduledTask> scheduledTasks = new LinkedHashMap<String, AbstractAutoScheduledTask>();
	private final Map<String, Long> taskDelays = new HashMap<String, Long>();

	private JazzServer(File dataDir) {
		this.dataDir = dataDir.getAbsoluteFile();
	}

	/** The server started in this JVM, or null. */
	public static JazzServer current() {
		return current;
	}

	/**
	 * Starts the server on a data directory: port 0 picks a free port, -1 serves no HTTP (repotools; the public URI is then
	 * that of the last server of the data directory, or uses the port of the setting jfs.port, default 9443).
	 */
	public static synchronized JazzServer start(File dataDir, int port) throws Exception {
		if (current != null)
			throw new IllegalStateException("A server is already started on " + current.dataDir); //$NON-NLS-1$
		JazzServer server = new JazzServer(dataDir);
		current = server;
		try {
			server.doStart(port);
		} catch (Exception e) {
			server.stop();
			throw e;
		}
		return server;
	}

	private void doStart(int requestedPort) throws Exception {
		registry = createRegistry();
		RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
			public IExtensionRegistry getRegistry() {
				return registry;
			}
		});
		File served = new File(dataDir, LOCK_FILE);
		String contextRoot = "/" + System.getProperty("jfs.context.root", "jazz") + "/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		besideServer = requestedPort < 0 && isServing(dataDir);
		if (requestedPort >= 0) {
			dataDir.mkdirs();
			lockFile = new RandomAccessFile(served, "rw"); //$NON-NLS-1$
			if (lockFile.getChannel().tryLock() == null)
				throw new IllegalStateException("Another server serves " + dataDir); //$NON-NLS-1$
			jetty = new Server();
			ServerConnector connector = new ServerConnector(jetty);
			connector.setHost("localhost"); //$NON-NLS-1$
			connector.setPort(requestedPort);
			jetty.addConnector(connector);
			connector.open();
			publicUriRoot = "http://localhost:" + connector.getLocalPort() + contextRoot; //$NON-NLS-1$
			lockFile.setLength(0);
			lockFile.write(publicUriRoot.getBytes("UTF-8")); //$NON-NLS-1$
		} else if (System.getProperty("jfs.port") == null && served.isFile()) { //$NON-NLS-1$
			// the indexes are bound to the public URL: keep the one the last server of this data directory had
			publicUriRoot = FileUtils.readFileToString(served, "UTF-8").trim(); //$NON-NLS-1$
		}
		if (publicUriRoot == null || publicUriRoot.length() == 0)
			publicUriRoot = "http://localhost:" + Integer.getInteger("jfs.port", 9443) + contextRoot; //$NON-NLS-1$ //$NON-NLS-2$
		repository = new Repository(dataDir, publicUriRoot);
		newRepository = repository.isNew();
		repository.registerServices();
		activateServices(createServices());
		if (newRepository)
			initializeComponents();
		scheduleTasks();
		if (jetty != null) {
			ServletContextHandler context = new ServletContextHandler();
			context.setContextPath(contextRoot.substring(0, contextRoot.length() - 1));
			context.addServlet(new ServletHolder(new Dispatcher()), "/*"); //$NON-NLS-1$
			jetty.setHandler(context);
			jetty.start();
			LOG.info("Serving " + publicUriRoot + " from " + dataDir); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The registry of the host's extension points and of plugin.xml (found on the class path). */
	private IExtensionRegistry createRegistry() throws IOException {
		IExtensionRegistry result = RegistryFactory.createRegistry(new RegistryStrategy(null, null), registryToken, null);
		StringBuilder points = new StringBuilder("<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin>"); //$NON-NLS-1$
		List<String> ids = new ArrayList<String>(Arrays.asList(SERVICE_POINTS));
		ids.add(REST_POINT);
		ids.add(INITIALIZER_POINT);
		ids.add(COMMAND_POINT);
		for (String id : ids)
			points.append("<extension-point id=\"").append(id).append("\" name=\"").append(id).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		points.append("</plugin>"); //$NON-NLS-1$
		addContribution(result, new ByteArrayInputStream(points.toString().getBytes("UTF-8")), "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
		InputStream plugin = JazzServer.class.getClassLoader().getResourceAsStream("plugin.xml"); //$NON-NLS-1$
		if (plugin == null)
			throw new IOException("No plugin.xml on the class path"); //$NON-NLS-1$
		addContribution(result, plugin, BUNDLE);
		return result;
	}

	private void addContribution(IExtensionRegistry target, InputStream in, String contributor) throws IOException {
		try {
			if (!target.addContribution(in, ContributorFactorySimple.createContributor(contributor), false, contributor, null, registryToken))
				throw new IOException("Cannot read the contribution of " + contributor); //$NON-NLS-1$
		} finally {
			in.close();
		}
	}

	/** The elements of an extension point, in contribution order. */
	public List<IConfigurationElement> getElements(String pointId) {
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		IExtensionPoint point = registry.getExtensionPoint(pointId);
		if (point != null)
			for (IExtension extension : point.getExtensions())
				result.addAll(Arrays.asList(extension.getConfigurationElements()));
		return result;
	}

	private static IConfigurationElement[] children(IConfigurationElement parent, String group, String name) {
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement g : parent.getChildren(group))
			result.addAll(Arrays.asList(g.getChildren(name)));
		return result.toArray(new IConfigurationElement[result.size()]);
	}

	private static <T> void register(Class<T> type, Object service) {
		ServiceRegistry.register(type, type.cast(service));
	}

	/** Creates, configures and registers each declared service; the value lists its required interfaces. */
	private Map<AbstractService, List<String>> createServices() throws Exception {
		Map<AbstractService, List<String>> created = new LinkedHashMap<AbstractService, List<String>>();
		for (String pointId : SERVICE_POINTS) {
			for (IConfigurationElement element : getElements(pointId)) {
				IConfigurationElement declaration = element;
				if (!"serviceProvider".equals(element.getName())) //$NON-NLS-1$
					declaration = element.getChildren("extensionService")[0]; //$NON-NLS-1$
				String className = declaration.getAttribute("implementationClass"); //$NON-NLS-1$
				AbstractService service = (AbstractService) Class.forName(className).getDeclaredConstructor().newInstance();
				service.setComponentId(declaration.getAttribute("componentId")); //$NON-NLS-1$
				for (IConfigurationElement property : children(declaration, "configurationProperties", "configurationProperty")) { //$NON-NLS-1$ //$NON-NLS-2$
					String name = property.getAttribute("name"); //$NON-NLS-1$
					String value = System.getProperty(name, property.getAttribute("default")); //$NON-NLS-1$
					Object typed = value;
					if ("BOOLEAN".equals(property.getAttribute("type"))) //$NON-NLS-1$ //$NON-NLS-2$
						typed = Boolean.valueOf(value.trim());
					else if ("INTEGER".equals(property.getAttribute("type"))) //$NON-NLS-1$ //$NON-NLS-2$
						typed = Integer.valueOf(value.trim());
					else if ("LONG".equals(property.getAttribute("type"))) //$NON-NLS-1$ //$NON-NLS-2$
						typed = Long.valueOf(value.trim());
					service.setConfigProperty(name, typed);
				}
				List<Class<?>> provided = new ArrayList<Class<?>>();
				for (IConfigurationElement p : children(declaration, "provides", "providedService")) { //$NON-NLS-1$ //$NON-NLS-2$
					Class<?> type = Class.forName(p.getAttribute("interface")); //$NON-NLS-1$
					register(type, service);
					provided.add(type);
				}
				List<String> required = new ArrayList<String>();
				for (IConfigurationElement r : children(declaration, "prerequisites", "requiredService")) //$NON-NLS-1$ //$NON-NLS-2$
					required.add(r.getAttribute("interface")); //$NON-NLS-1$
				active.put(service, provided);
				created.put(service, required);
				if (service instanceof AbstractAutoScheduledTask) {
					scheduledTasks.put(element.getAttribute("taskId"), (AbstractAutoScheduledTask) service); //$NON-NLS-1$
					taskDelays.put(element.getAttribute("taskId"), Long.valueOf(element.getAttribute("fixedDelay"))); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (service instanceof AbstractPostOutermostTransactionTask)
					repository.registerPostOutermostTransactionTask((AbstractPostOutermostTransactionTask) service);
			}
		}
		for (IConfigurationElement element : getElements(REST_POINT))
			restServices.put(element.getAttribute("path"), //$NON-NLS-1$
					(AbstractService) ServiceRegistry.lookup(Class.forName(element.getAttribute("interface")))); //$NON-NLS-1$
		return created;
	}

	/** Activates the services, each after the declared services it requires. */
	private void activateServices(Map<AbstractService, List<String>> created) {
		Map<String, AbstractService> providers = new HashMap<String, AbstractService>();
		for (Map.Entry<AbstractService, List<Class<?>>> e : active.entrySet())
			for (Class<?> type : e.getValue())
				providers.put(type.getName(), e.getKey());
		List<AbstractService> order = new ArrayList<AbstractService>();
		Set<AbstractService> seen = new HashSet<AbstractService>();
		for (AbstractService service : created.keySet())
			order(service, created, providers, seen, order);
		for (AbstractService service : order) {
			for (String required : created.get(service)) {
				try {
					if (ServiceRegistry.lookup(Class.forName(required)) == null)
						LOG.warn(service.getClass().getName() + " requires the missing service " + required); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					LOG.warn(service.getClass().getName() + " requires the unknown service " + required); //$NON-NLS-1$
				}
			}
			try {
				ServiceRegistry.activate(service);
			} catch (RuntimeException e) {
				LOG.error("Cannot activate " + service.getClass().getName(), e); //$NON-NLS-1$
			}
		}
		Map<AbstractService, List<Class<?>>> ordered = new LinkedHashMap<AbstractService, List<Class<?>>>();
		for (AbstractService service : order)
			ordered.put(service, active.get(service));
		active.clear();
		active.putAll(ordered);
	}

	private static void order(AbstractService service, Map<AbstractService, List<String>> created,
			Map<String, AbstractService> providers, Set<AbstractService> seen, List<AbstractService> order) {
		if (!seen.add(service))
			return;
		for (String required : created.get(service)) {
			AbstractService provider = providers.get(required);
			if (provider != null)
				order(provider, created, providers, seen, order);
		}
		order.add(service);
	}

	private void initializeComponents() throws Exception {
		for (IConfigurationElement element : getElements(INITIALIZER_POINT)) {
			AbstractRepositoryComponentInitializer initializer = (AbstractRepositoryComponentInitializer) Class
					.forName(element.getAttribute("implementationClass")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
			initializer.initializeNewRepository(repository);
		}
	}

	private void scheduleTasks() {
		scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "Jazz scheduler"); //$NON-NLS-1$
				thread.setDaemon(true);
				return thread;
			}
		});
		for (final String taskId : scheduledTasks.keySet()) {
			long delay = taskDelays.get(taskId).longValue();
			scheduler.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					try {
						runTask(taskId);
					} catch (Throwable t) {
						LOG.error("Task " + taskId + " failed", t); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}, delay, delay, TimeUnit.SECONDS);
		}
	}

	/** Runs the scheduled task of that id now. */
	public void runTask(String taskId) throws Exception {
		AbstractAutoScheduledTask task = scheduledTasks.get(taskId);
		if (task == null)
			throw new IllegalArgumentException("No scheduled task " + taskId); //$NON-NLS-1$
		Method run = AbstractAutoScheduledTask.class.getDeclaredMethod("runTask"); //$NON-NLS-1$
		run.setAccessible(true);
		try {
			run.invoke(task);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** GET diagnostics[?id=<id>], the host's diagnostics page: runs each diagnostic (or that one), answers its id, status and HTML description. */
	private void diagnostics(String id, HttpServletResponse response) throws IOException {
		StringBuilder page = new StringBuilder();
		for (AbstractDiagnostic diagnostic : getExtensions(AbstractDiagnostic.class)) {
			if (id != null && !diagnostic.getId().equals(id))
				continue;
			final String[] result = new String[2];
			try {
				Method execute = AbstractDiagnostic.class.getDeclaredMethod("executeTest", IDiagnosticTestResult.class, IProgressMonitor.class); //$NON-NLS-1$
				execute.setAccessible(true);
				execute.invoke(diagnostic, new IDiagnosticTestResult() {
					public void setStatus(String status) {
						result[0] = status;
					}

					public void setLongStatusDescription(String description) {
						result[1] = description;
					}
				}, new NullProgressMonitor());
			} catch (InvocationTargetException e) {
				throw new IOException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
			page.append("<div id=\"").append(diagnostic.getId()).append("\"><h2>").append(diagnostic.getId()).append(": ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append(result[0]).append("</h2>").append(result[1]).append("</div>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (page.length() == 0) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No diagnostic " + id); //$NON-NLS-1$
			return;
		}
		response.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
		response.getOutputStream().write(("<html><body>\n" + page + "</body></html>\n").getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Sets the migration state of an application's storage and tells the migration status listeners, as the host's migration does. */
	public void setMigrationState(String storageId, MigrationState state) {
		repository.host.setMigrationState(storageId, state);
		for (AbstractMigrationStatusChangeListener listener : getExtensions(AbstractMigrationStatusChangeListener.class))
			listener.migrationStatusChanged(storageId, state);
	}

	/** The declared services, tasks, diagnostics and handlers of that type. */
	public <T> List<T> getExtensions(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (AbstractService service : active.keySet())
			if (type.isInstance(service))
				result.add(type.cast(service));
		return result;
	}

	public File getDataDir() {
		return dataDir;
	}

	/** Whether this run created the repository. */
	public boolean isNewRepository() {
		return newRepository;
	}

	public String getPublicUriRoot() {
		return publicUriRoot;
	}

	/** Whether a server (of this JVM or of another process) serves HTTP on that data directory. */
	public static boolean isServing(File dataDir) {
		File file = new File(dataDir, LOCK_FILE);
		if (!file.exists())
			return false;
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			try {
				FileLock probe = raf.getChannel().tryLock();
				if (probe == null)
					return true;
				probe.release();
				return false;
			} catch (OverlappingFileLockException e) {
				return true;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/** Stops HTTP and the tasks, deactivates the services in reverse order and closes the repository. */
	public synchronized void stop() {
		try {
			if (jetty != null)
				jetty.stop();
		} catch (Exception e) {
			LOG.error("Cannot stop Jetty", e); //$NON-NLS-1$
		}
		if (scheduler != null)
			scheduler.shutdownNow();
		List<AbstractService> services = new ArrayList<AbstractService>(active.keySet());
		for (int i = services.size() - 1; i >= 0; i--) {
			try {
				ServiceRegistry.deactivate(services.get(i));
			} catch (RuntimeException e) {
				LOG.error("Cannot deactivate " + services.get(i).getClass().getName(), e); //$NON-NLS-1$
			}
			for (Class<?> type : active.get(services.get(i)))
				ServiceRegistry.unregister(type);
		}
		active.clear();
		if (repository != null && !besideServer)
			repository.close();
		try {
			if (lockFile != null)
				lockFile.close();
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		if (registry != null) {
			RegistryProviderFactory.releaseDefault();
			registry.stop(registryToken);
		}
		current = null;
	}

	/** Starts a server with the settings jfs.data (default "data") and jfs.port (default 9443) and serves until killed. */
	public static void main(String[] args) throws Exception {
		configureLogging();
		final JazzServer server = start(new File(System.getProperty("jfs.data", "data")), //$NON-NLS-1$ //$NON-NLS-2$
				Integer.getInteger("jfs.port", 9443).intValue()); //$NON-NLS-1$
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stop();
			}
		});
		System.out.println("JFS indexing server on " + server.getPublicUriRoot() + " (data: " + server.getDataDir() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (server.jetty != null)
			server.jetty.join();
	}

	/** Logs INFO and above to the console (log4j 1.2, reached through commons-logging), unless log4j is configured. */
	static void configureLogging() {
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		if (root.getAllAppenders().hasMoreElements())
			return;
		root.addAppender(new org.apache.log4j.ConsoleAppender(new org.apache.log4j.PatternLayout("%d{HH:mm:ss} %-5p %c{1} - %m%n"))); //$NON-NLS-1$
		root.setLevel(org.apache.log4j.Level.INFO);
		org.apache.log4j.Logger.getLogger("org.eclipse.jetty").setLevel(org.apache.log4j.Level.WARN); //$NON-NLS-1$
		org.apache.log4j.Logger.getLogger("org.apache.jena").setLevel(org.apache.log4j.Level.WARN); //$NON-NLS-1$
	}

	/** Routes /jazz/<path> to the REST services, the storage endpoint and the search endpoint. */
	private class Dispatcher extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
			TeamServiceContext context = TeamServiceContext.getCurrent();
			context.setRequestRepositoryURL(publicUriRoot);
			context.setConsumerKey(consumerKey(request.getHeader("Authorization"))); //$NON-NLS-1$
			try {
				if ("search".equals(path)) //$NON-NLS-1$
					search(request, response);
				else if ("diagnostics".equals(path) && "GET".equals(request.getMethod())) //$NON-NLS-1$ //$NON-NLS-2$
					diagnostics(request.getParameter("id"), response); //$NON-NLS-1$
				else if (path.startsWith("storage/")) //$NON-NLS-1$
					storage(path.substring("storage/".length()), request, response); //$NON-NLS-1$
				else if (path.startsWith("baselines/") && path.length() > "baselines/".length()) //$NON-NLS-1$ //$NON-NLS-2$
					baseline(path.substring("baselines/".length()), request, response); //$NON-NLS-1$
				else if (path.startsWith("migration/") && "PUT".equals(request.getMethod())) //$NON-NLS-1$ //$NON-NLS-2$
					migration(path.substring("migration/".length()), request, response); //$NON-NLS-1$
				else
					rest(path, request, response);
			} catch (JfsHttpException e) {
				response.sendError(e.getStatusCode(), e.getMessage());
			} catch (TeamRepositoryException e) {
				LOG.error(request.getMethod() + " " + request.getRequestURI(), e); //$NON-NLS-1$
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			} finally {
				context.setRequestRepositoryURL(null);
				context.setConsumerKey(null);
			}
		}

		/** The oauth_consumer_key of an "OAuth ..." Authorization header, else null. */
		private String consumerKey(String authorization) {
			Matcher m = authorization == null ? null : OAUTH_CONSUMER.matcher(authorization);
			return m != null && m.find() ? m.group(1) : null;
		}

		private void rest(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
			for (Map.Entry<String, AbstractService> e : restServices.entrySet()) {
				String root = e.getKey();
				if (path.equals(root) || path.startsWith(root + "/")) { //$NON-NLS-1$
					String uri = path.length() > root.length() ? path.substring(root.length() + 1) : ""; //$NON-NLS-1$
					Method perform;
					try {
						perform = e.getValue().getClass().getMethod("perform_" + request.getMethod(), String.class, //$NON-NLS-1$
								HttpServletRequest.class, HttpServletResponse.class);
					} catch (NoSuchMethodException ex) {
						response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
						return;
					}
					try {
						perform.invoke(e.getValue(), uri, request, response);
					} catch (InvocationTargetException ex) {
						if (ex.getCause() instanceof IOException)
							throw (IOException) ex.getCause();
						LOG.error(request.getMethod() + " " + request.getRequestURI(), ex.getCause()); //$NON-NLS-1$
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(ex.getCause()));
					} catch (IllegalAccessException ex) {
						throw new IOException(ex);
					}
					return;
				}
			}
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

		/** PUT, GET or DELETE of the resource <area>/<name> of the stand-in repository. */
		private void storage(String path, HttpServletRequest request, HttpServletResponse response)
				throws IOException, TeamRepositoryException {
			int slash = path.indexOf('/');
			if (slash <= 0 || slash == path.length() - 1) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String area = path.substring(0, slash);
			String name = path.substring(slash + 1);
			String method = request.getMethod();
			if ("PUT".equals(method)) { //$NON-NLS-1$
				if (request.getContentType() == null) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Content-Type required"); //$NON-NLS-1$
					return;
				}
				boolean existed = repository.fetch(area, name) != null;
				HttpResourceUtil.setETag(response, repository.store(area, name, request.getContentType(), request.getInputStream()));
				response.setHeader("Location", publicUriRoot + "storage/" + path); //$NON-NLS-1$ //$NON-NLS-2$
				response.setStatus(existed ? HttpServletResponse.SC_OK : HttpServletResponse.SC_CREATED);
			} else if ("GET".equals(method) || "HEAD".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
				IResource resource = repository.fetch(area, name);
				if (resource == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				response.setContentType(resource.getContentType());
				response.setCharacterEncoding(resource.getContent().getCharacterEncoding());
				HttpResourceUtil.setETag(response, resource);
				repository.basicRetrieveContent(resource.getContent(), response.getOutputStream());
			} else if ("DELETE".equals(method)) { //$NON-NLS-1$
				if (!repository.delete(area, name))
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		}

		/** PUT (RDF/XML whose dc:references name resource revisions), GET or DELETE (archive) of the baseline baselines/<id>. */
		private void baseline(String id, HttpServletRequest request, HttpServletResponse response)
				throws IOException, TeamRepositoryException {
			IResource baseline = repository.fetchBaseline(id);
			if ("PUT".equals(request.getMethod()) && request.getContentType() != null) { //$NON-NLS-1$
				HttpResourceUtil.setETag(response, repository.storeBaseline(id, request.getContentType(), request.getInputStream()));
				response.setStatus(baseline != null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_CREATED);
			} else if (baseline == null || "PUT".equals(request.getMethod())) { //$NON-NLS-1$
				response.sendError(baseline == null ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_BAD_REQUEST);
			} else if ("GET".equals(request.getMethod())) { //$NON-NLS-1$
				response.setContentType(baseline.getContentType());
				repository.basicRetrieveContent(baseline.getContent(), response.getOutputStream());
			} else if ("DELETE".equals(request.getMethod())) { //$NON-NLS-1$
				repository.deleteBaseline(id);
			} else {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		}

		/** PUT migration/<storageId> with a MigrationState name (STARTED, IN_PROGRESS, FINISHED, ...) as the body. */
		private void migration(String storageId, HttpServletRequest request, HttpServletResponse response) throws IOException {
			MigrationState state = MigrationState.getByName(IOUtils.toString(request.getInputStream(), "UTF-8").trim()); //$NON-NLS-1$
			if (state == null || storageId.length() == 0)
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			else
				setMigrationState(storageId, state);
		}

		/** GET search?q=<Lucene query>[&pageSize=n][&page=k][&term=<field>:<value>]...[&inBaseline=<baseline URL>]: a page of the hits of the internal text index as an Atom feed. */
		private void search(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
			String query = request.getParameter("q"); //$NON-NLS-1$
			if (!"GET".equals(request.getMethod()) || query == null) { //$NON-NLS-1$
				response.sendError(query == null ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}
			String pageSize = request.getParameter("pageSize"); //$NON-NLS-1$
			IHttpIndexingService indexingService = ServiceRegistry.lookup(IHttpIndexingService.class);
			// the indexes of the request's consumer, as the JFS query service answers
			String consumerKey = TeamServiceContext.getCurrent().getConsumerKey();
			AbstractIndexAgent agent = indexingService.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, consumerKey);
			if (agent == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown consumer " + consumerKey); //$NON-NLS-1$
				return;
			}
			// inBaseline=<baseline URL> (repeatable): the history index, restricted to the revisions of those baselines
			HashMap<String, String[]> terms = new HashMap<String, String[]>();
			if (request.getParameterValues("inBaseline") != null) { //$NON-NLS-1$
				terms.put("inBaseline", request.getParameterValues("inBaseline")); //$NON-NLS-1$ //$NON-NLS-2$
				agent = indexingService.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, consumerKey).getHistoryAgent();
			}
			// term=<field>:<value> (repeatable): extra mandatory terms, values of one field OR-ed, fields AND-ed
			for (String term : request.getParameterValues("term") == null ? new String[0] : request.getParameterValues("term")) { //$NON-NLS-1$ //$NON-NLS-2$
				int colon = term.indexOf(':');
				if (colon <= 0) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "term=<field>:<value> expected: " + term); //$NON-NLS-1$
					return;
				}
				String[] values = terms.get(term.substring(0, colon));
				List<String> all = new ArrayList<String>(values == null ? new ArrayList<String>() : Arrays.asList(values));
				all.add(term.substring(colon + 1));
				terms.put(term.substring(0, colon), all.toArray(new String[all.size()]));
			}
			int page = request.getParameter("page") == null ? 0 : Integer.parseInt(request.getParameter("page")); //$NON-NLS-1$ //$NON-NLS-2$
			LuceneService lucene = (LuceneService) ServiceRegistry.lookup(ILuceneService.class);
			ISearchContext context = new SearchContext();
			// the header goes first (the streaming collector writes entries while searching); errors reset the buffer
			response.setContentType("application/atom+xml"); //$NON-NLS-1$
			OutputStream out = response.getOutputStream();
			Atom.buildFeedHeader(out, "urn:uuid:" + UUID.randomUUID(), "Search: " + query, new Date(), //$NON-NLS-1$ //$NON-NLS-2$
					publicUriRoot + "search?" + request.getQueryString()); //$NON-NLS-1$
			AbstractLuceneQueryResults results = (AbstractLuceneQueryResults) lucene.searchHttp(query,
					terms, false, request, response, context,
					pageSize == null ? 100 : Integer.parseInt(pageSize), indexingService, agent, "ADMIN", -1, // no sign-in: the administrator //$NON-NLS-1$
					consumerKey == null ? Repository.INTERNAL_CONSUMER : consumerKey);
			if (results == null) {
				if (response.getStatus() < 400) // a query that does not parse has been answered 400
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			try {
				if (!(results instanceof StreamingQueryResults)) {
					LuceneQueryPage hits = results.fetchPage(page);
					hits.write(out, context);
					if (hits.hasNext())
						out.write(Atom.bytes("<link rel=\"next\" href=\"" + XmlUtil.xmlSafe(publicUriRoot + "search?" //$NON-NLS-1$ //$NON-NLS-2$
								+ request.getQueryString().replaceAll("(^|&)page=[^&]*", "") + "&page=" + (page + 1)) + "\"/>\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				Atom.buildFeedFooter(out);
			} finally {
				results.close();
			}
		}
	}

	/** What the search front end hands the text search: the repository's services and resources. */
	private class SearchContext implements ISearchContext {
		public IRepositoryItemService getItemService() {
			return ServiceRegistry.lookup(IRepositoryItemService.class);
		}

		public String getRepositoryContextRoot() {
			return URI.create(publicUriRoot).getPath();
		}

		/** The current state of a resource, or the state a "<uri>?revision=<stateId>" (a hit of the history index) names. */
		public IResource getResource(String uri) {
			int revision = uri.indexOf("?revision="); //$NON-NLS-1$
			try {
				IItemHandle handle = Queries.queryForResourceByURI(ServiceRegistry.lookup(IServerQueryService.class), LOG,
						revision < 0 ? uri : uri.substring(0, revision));
				if (handle != null && revision >= 0)
					return (IResource) repository.fetchState(new Repository.Handle(handle.getItemId(),
							com.ibm.team.repository.common.UUID.valueOf(uri.substring(revision + "?revision=".length()))), null); //$NON-NLS-1$
				return handle == null ? null
						: ServiceRegistry.lookup(IResourceServiceInternal.class).basicFetchResource(handle, null);
			} catch (TeamRepositoryException e) {
				LOG.error(uri, e);
				return null;
			}
		}

		public String getRepositoryURL() {
			return publicUriRoot;
		}

		public Log getLog() {
			return LOG;
		}

		public IContributorService getContributorService() {
			return ServiceRegistry.lookup(IContributorService.class);
		}

		public IInternalVVCConfigurationCacheService getIInternalVVCConfigurationCacheService() {
			return ServiceRegistry.lookup(IInternalVVCConfigurationCacheService.class);
		}
	}
}
