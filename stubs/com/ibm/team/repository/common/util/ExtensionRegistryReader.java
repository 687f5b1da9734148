package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/* Stand-in for the Jazz framework's ExtensionRegistryReader (host absent): reads the elements of one extension point
 * from the default Eclipse extension registry (RegistryFactory.getRegistry(), which the host sets up). */
public abstract class ExtensionRegistryReader<T> {
	private final String pluginId;
	private final String extensionPointId;
	private Map<IConfigurationElement, T> descriptors;

	protected ExtensionRegistryReader(String pluginId, String extensionPointId) {
		this.pluginId = pluginId;
		this.extensionPointId = extensionPointId;
	}

	protected void initialize() {
		descriptors = new LinkedHashMap<IConfigurationElement, T>();
	}

	/** Reads every element of the extension point; an element that fails is logged and skipped. */
	public synchronized void start() {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null)
			throw new IllegalStateException("No extension registry"); //$NON-NLS-1$
		initialize();
		IExtensionPoint point = registry.getExtensionPoint(pluginId, extensionPointId);
		if (point == null)
			throw new IllegalStateException("No extension point " + pluginId + "." + extensionPointId); //$NON-NLS-1$ //$NON-NLS-2$
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				try {
					T descriptor = handleExtensionAdded(element);
					if (descriptor != null)
						descriptors.put(element, descriptor);
				} catch (Exception e) {
					LogFactory.getLog(getClass()).error("Cannot read <" + element.getName() + "> of " //$NON-NLS-1$ //$NON-NLS-2$
							+ element.getContributor().getName(), e);
				}
			}
		}
	}

	public synchronized void stop() {
		if (descriptors == null)
			return;
		for (Map.Entry<IConfigurationElement, T> e : descriptors.entrySet()) {
			try {
				handleExtensionRemoved(e.getKey(), e.getValue());
			} catch (Exception ex) {
				LogFactory.getLog(getClass()).error(ex.getMessage(), ex);
			}
		}
		descriptors.clear();
	}

	public synchronized List<T> getDescriptors() {
		return descriptors == null ? new ArrayList<T>() : new ArrayList<T>(descriptors.values());
	}

	protected abstract T handleExtensionAdded(IConfigurationElement element) throws Exception;

	protected abstract void handleExtensionRemoved(IConfigurationElement element, T descriptor) throws Exception;
}
