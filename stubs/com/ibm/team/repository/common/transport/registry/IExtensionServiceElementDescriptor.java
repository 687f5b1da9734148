package com.ibm.team.repository.common.transport.registry;

/* Stand-in for the Jazz framework's IExtensionServiceElementDescriptor (host absent): a service declared by an extension. */
public interface IExtensionServiceElementDescriptor<T> {
	void start() throws Exception;

	void stop() throws Exception;

	T getImplementation();
}
