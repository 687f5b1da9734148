package com.ibm.team.repository.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Stand-in host's service lookup (Jazz resolves services through OSGi): filled by the host or by tests; it also drives the
 * life cycle of AbstractService instances. */
public final class ServiceRegistry {
	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

	private ServiceRegistry() {
	}

	public static <T> void register(Class<T> type, T service) {
		SERVICES.put(type, service);
	}

	public static void unregister(Class<?> type) {
		SERVICES.remove(type);
	}

	/** The service registered for that type, or null. */
	public static <T> T lookup(Class<T> type) {
		return type.cast(SERVICES.get(type));
	}

	public static void activate(AbstractService service) {
		service.activate();
	}

	public static void deactivate(AbstractService service) {
		service.deactivate();
	}
}
