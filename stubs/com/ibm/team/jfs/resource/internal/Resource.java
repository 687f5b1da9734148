/* Stand-in for the JFS framework's Resource model interface (host absent): IResource with its audit fields and working copies. */
package com.ibm.team.jfs.resource.internal;

import java.sql.Timestamp;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;

public interface Resource extends IResource {
	/** A modifiable copy of this state. */
	IItem getWorkingCopy();

	IContributorHandle getCreator();

	void setCreator(IContributorHandle creator);

	/** When the resource was created; may be null. */
	Timestamp getCreated();

	void setCreated(Timestamp created);

	IContributorHandle getModifiedBy();

	void setStorageArea(IResourceHandle storageArea);
}
