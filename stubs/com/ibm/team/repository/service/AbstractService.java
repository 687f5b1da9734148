package com.ibm.team.repository.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ibm.team.repository.service.internal.TeamServiceContext;

/* Stand-in for the Jazz framework's AbstractService (host absent): services come from ServiceRegistry, configuration
 * properties from a map the host fills (setConfigProperty), the component id from the host. */
public abstract class AbstractService {
	private final Map<String, Object> configuration = new ConcurrentHashMap<String, Object>();
	private volatile String componentId;

	/** Throws IllegalArgumentException when no such service is registered. */
	public <T> T getService(Class<T> type) {
		T service = ServiceRegistry.lookup(type);
		if (service == null)
			throw new IllegalArgumentException("Service not available: " + type.getName()); //$NON-NLS-1$
		return service;
	}

	public Log getLog() {
		return LogFactory.getLog(getClass());
	}

	protected void activate() {
	}

	protected void deactivate() {
	}

	protected void configurationChanged() {
	}

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	/** Sets (or with null removes) a configuration property; values may be typed or strings. */
	public void setConfigProperty(String name, Object value) {
		if (value == null)
			configuration.remove(name);
		else
			configuration.put(name, value);
	}

	/** A copy of the configuration properties (the host's server configuration service reads it). */
	public Map<String, Object> getConfigProperties() {
		return new HashMap<String, Object>(configuration);
	}

	protected String getStringConfigProperty(String name) {
		Object value = configuration.get(name);
		return value == null ? null : value.toString();
	}

	protected Boolean getBooleanConfigProperty(String name) {
		String value = getStringConfigProperty(name);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	protected Integer getIntegerConfigProperty(String name) {
		String value = getStringConfigProperty(name);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	protected Long getLongConfigProperty(String name) {
		String value = getStringConfigProperty(name);
		return value == null ? null : Long.valueOf(value.trim());
	}

	/** The public root URL of the server, ending with '/'. */
	public String getPublicRepositoryURL() {
		String root = getService(IServerDescriptionService.class).getPublicUriRoot();
		return root.endsWith("/") ? root : root + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The root URL as seen by the current request, or null outside a request. */
	public String getRequestRepositoryURL() {
		return TeamServiceContext.getCurrent().getRequestRepositoryURL();
	}
}
