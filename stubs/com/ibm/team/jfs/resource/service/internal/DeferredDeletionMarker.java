/* Stand-in for the JFS framework's DeferredDeletionMarker (host absent): the applications deleted whose indexes still await deletion. */
package com.ibm.team.jfs.resource.service.internal;

import java.util.HashSet;
import java.util.Set;

import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

public class DeferredDeletionMarker {
	public DeferredDeletionMarker(IInternalTransactionService transactionService, IPersistentMappingService mappingService) {
	}

	/** The consumer keys of those applications, read from the repository (Queries.getDeferredConsumerKeysQuery). */
	public Set<String> getDeferredConsumerKeys() throws TeamRepositoryException {
		IServerQueryService queryService = ServiceRegistry.lookup(IServerQueryService.class);
		if (queryService == null)
			throw new TeamRepositoryException("No repository query service"); //$NON-NLS-1$
		Set<String> keys = new HashSet<String>();
		IDataQueryResult rows = queryService.queryData(Queries.getDeferredConsumerKeysQuery(), IServerQueryService.EMPTY_PARAMETERS);
		try {
			while (rows.hasNext())
				keys.add(rows.nextDataRow().getString(0));
		} finally {
			rows.close();
		}
		return keys;
	}
}
