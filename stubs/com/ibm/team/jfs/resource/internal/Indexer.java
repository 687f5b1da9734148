/* Stand-in for the JFS framework's Indexer model interface (host absent): a modifiable indexer item. */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.IIndexer;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

public interface Indexer extends IIndexer {
	IItem getWorkingCopy();

	void setContextId(UUID contextId);

	void setName(String name);
}
