/* Stand-in for the JFS framework's IResourceHandle (host absent): a handle on a JFS resource. */
package com.ibm.team.jfs.resource;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IResourceHandle extends IAuditableHandle {
}
