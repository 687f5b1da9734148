/* Stand-in for the JFS framework's IIndexDescriptionHandle (host absent): a handle on an XML index description. */
package com.ibm.team.jfs.resource;

import com.ibm.team.repository.common.IItemHandle;

public interface IIndexDescriptionHandle extends IItemHandle {
}
