/* Stand-in for the JFS framework's ItemResultWrapper (host absent): reads the handles of an item query in batches. */
package com.ibm.team.jfs.resource.service.internal.util;

import java.util.Arrays;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemQueryResult;

public class ItemResultWrapper {
	private final IItemQueryResult result;

	public ItemResultWrapper(IItemQueryResult result) {
		this.result = result;
	}

	public boolean hasNext() throws TeamRepositoryException {
		return result.hasNext();
	}

	/** Fills {@code buffer} with the next handles; returns it when full, else a shorter copy. */
	public IItemHandle[] nextHandles(IItemHandle[] buffer) throws TeamRepositoryException {
		int n = 0;
		while (n < buffer.length && result.hasNext())
			buffer[n++] = result.nextHandle();
		return n == buffer.length ? buffer : Arrays.copyOf(buffer, n);
	}

	public void close() {
		result.close();
	}
}
