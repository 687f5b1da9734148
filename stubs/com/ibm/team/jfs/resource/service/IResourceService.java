/* Stand-in for the JFS framework's IResourceService (host absent): the resource storage service. */
package com.ibm.team.jfs.resource.service;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IResourceService {
	/** Keeps the OAuth consumer of the current request for the work done on its behalf, until forgotten. */
	void rememberCurrentConsumer();

	void forgetCurrentConsumer();

	/** The bytes of stored content (ContentNotFound if gone). */
	InputStream retrieveContent(IContent content, IProgressMonitor monitor) throws TeamRepositoryException, IOException;
}
