/* Stand-in for the JFS framework's IIndexerHandle (host absent): a handle on an indexer item. */
package com.ibm.team.jfs.resource;

import com.ibm.team.repository.common.IItemHandle;

public interface IIndexerHandle extends IItemHandle {
}
