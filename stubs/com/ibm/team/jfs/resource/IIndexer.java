/* Stand-in for the JFS framework's IIndexer (host absent): the indexer item registered for an XML indexing schema. */
package com.ibm.team.jfs.resource;

import com.ibm.team.repository.common.IItem;

public interface IIndexer extends IItem, IIndexerHandle {
}
