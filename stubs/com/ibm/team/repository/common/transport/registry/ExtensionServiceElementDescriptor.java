package com.ibm.team.repository.common.transport.registry;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ServiceRegistry;

/* Stand-in for the Jazz framework's ExtensionServiceElementDescriptor (host absent): creates and activates the service
 * named by the implementationClass attribute of an <extensionService> element. */
public class ExtensionServiceElementDescriptor<T> implements IExtensionServiceElementDescriptor<T> {
	private final IConfigurationElement element;
	private final Class<T> type;
	private T implementation;

	public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> type) {
		this.element = element;
		this.type = type;
	}

	public synchronized void start() throws Exception {
		if (implementation != null)
			return;
		String className = element.getAttribute("implementationClass"); //$NON-NLS-1$
		if (className == null)
			throw new IllegalArgumentException("<" + element.getName() + "> has no implementationClass attribute"); //$NON-NLS-1$ //$NON-NLS-2$
		T service = type.cast(Class.forName(className, true, type.getClassLoader()).getDeclaredConstructor().newInstance());
		if (service instanceof AbstractService)
			ServiceRegistry.activate((AbstractService) service);
		implementation = service;
	}

	public synchronized void stop() throws Exception {
		if (implementation instanceof AbstractService)
			ServiceRegistry.deactivate((AbstractService) implementation);
		implementation = null;
	}

	public synchronized T getImplementation() {
		return implementation;
	}

	@Override
	public String toString() {
		return element.getAttribute("implementationClass"); //$NON-NLS-1$
	}
}
