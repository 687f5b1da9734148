/* Stand-in for the JFS framework's ResourceAuthorizationVerifier (host absent): who may touch a resource. */
package com.ibm.team.jfs.resource.read.internal;

import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ResourceAuthorizationVerifier {
	public static final ResourceAuthorizationVerifier INSTANCE = new ResourceAuthorizationVerifier();

	/**
	 * Fails with PermissionDeniedException unless the resource's storage area is public (no auth key, or the public one)
	 * or belongs to that consumer.
	 */
	public void verifyAccessAuthorization(IResource resource, IResourceServiceInternal resourceService, String consumerKey)
			throws TeamRepositoryException {
		IResource area = resource;
		if (resource != null && resource.getStorageArea() != null)
			area = resourceService.basicFetchResource(resource.getStorageArea(), null);
		if (area instanceof IApplicationStorageArea) {
			String key = ((IApplicationStorageArea) area).getAuthKey();
			if (key != null && !key.equals(IContext.PUBLIC.getUuidValue()) && !key.equals(consumerKey))
				throw new PermissionDeniedException("No access to " + area.getUri());
		}
	}
}
