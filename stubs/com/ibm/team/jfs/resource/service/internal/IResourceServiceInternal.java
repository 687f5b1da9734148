/* Stand-in for the JFS framework's IResourceServiceInternal (host absent): resource storage without authorization checks. */
package com.ibm.team.jfs.resource.service.internal;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IResourceServiceInternal extends IResourceService {
	/** The current state of a resource. */
	IResource basicFetchResource(IItemHandle handle, String[] properties) throws TeamRepositoryException;

	/** The state a handle names. */
	IResource basicFetchState(IResourceHandle handle) throws TeamRepositoryException;

	/** The committed state before one that belongs to an uncommitted change. */
	IResource basicFindPredecessor(IResource resource) throws TeamRepositoryException;

	/** Whether a resource of that URI (and state, if not null) exists. */
	boolean resourceExists(String uri, UUID stateId);

	/** Whether resources of that URI are never indexed. */
	boolean mustBeIgnored(String uri);

	String getRepositoryRootId();

	boolean isMigrating();

	/** Lets the current thread act as administrator. */
	void setAdminContextForThisThread();
}
