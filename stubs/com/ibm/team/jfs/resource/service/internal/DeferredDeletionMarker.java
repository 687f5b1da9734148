/* Stand-in for the JFS framework's DeferredDeletionMarker (host absent): the applications deleted whose indexes still await deletion. */
package com.ibm.team.jfs.resource.service.internal;

import java.util.Set;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

public class DeferredDeletionMarker {
	public DeferredDeletionMarker(IInternalTransactionService transactionService, IPersistentMappingService mappingService) {
	}

	/** The consumer keys of those applications; they are repository data, which comes with the stand-in host. */
	public Set<String> getDeferredConsumerKeys() throws TeamRepositoryException {
		throw new UnsupportedOperationException("deferred deletions are repository data of the host");
	}
}
