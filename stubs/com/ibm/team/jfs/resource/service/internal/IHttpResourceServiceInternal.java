/* Stand-in for the JFS framework's IHttpResourceServiceInternal (host absent): resource storage for internal use (search result caches). */
package com.ibm.team.jfs.resource.service.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IHttpResourceServiceInternal {
	/** The current state of the resource of that URI, null if none. */
	IResource basicGetResourceByUri(String uri) throws TeamRepositoryException;

	void basicRetrieveContent(IContent content, OutputStream out) throws TeamRepositoryException, IOException;

	IContent basicSaveContent(String contentType, String characterEncoding, long length, InputStream data)
			throws TeamRepositoryException, JfsHttpException;

	/** A new, unsaved resource. */
	IResource createResource();

	/** A new, unsaved storage area (owned by the current consumer if asked). */
	IApplicationStorageArea createApplicationStorageArea(boolean forCurrentConsumer);

	IResource basicSaveResource(IResource resource) throws TeamRepositoryException;

	void basicDeleteResource(IResource resource) throws TeamRepositoryException;

	String getRepositoryRootId();
}
