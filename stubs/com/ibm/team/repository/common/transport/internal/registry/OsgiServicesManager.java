package com.ibm.team.repository.common.transport.internal.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Stand-in for the Jazz framework's OsgiServicesManager (host absent): services by interface name, registered by the host. */
public class OsgiServicesManager {
	public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();
	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	public void register(String interfaceName, Object service) {
		services.put(interfaceName, service);
	}

	/** The service registered under that interface name, or null. */
	public Object getService(String interfaceName) {
		return services.get(interfaceName);
	}
}
