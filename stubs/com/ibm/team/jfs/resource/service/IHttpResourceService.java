/* Stand-in for the JFS framework's IHttpResourceService (host absent): storage of resources on behalf of HTTP requests. */
package com.ibm.team.jfs.resource.service;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.jfs.app.http.HttpConflictException;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IHttpResourceService {
	IContent saveContent(String contentType, String characterEncoding, InputStream data, long length, IProgressMonitor monitor)
			throws TeamRepositoryException, IOException;

	IContent saveContent(String contentType, String characterEncoding, IProgressMonitor monitor, long length, CachedContent data)
			throws TeamRepositoryException, IOException;

	/** A new, unsaved storage area (owned by the current consumer if asked). */
	IApplicationStorageArea createApplicationStorageArea(boolean forCurrentConsumer);

	/** Saves a resource, returning the saved state. */
	IResource saveResource(IResource resource) throws TeamRepositoryException, HttpConflictException;
}
