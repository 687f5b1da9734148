package com.ibm.team.repository.service.internal.vvc;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;

/* Stand-in for the Jazz framework's IInternalVVCConfigurationCacheService (host absent): versioned configuration scopes. */
public interface IInternalVVCConfigurationCacheService {
	enum QueryExecutorContext {
		TEXT
	}

	IVVCQueryFilterExecutor getQueryFilterExecutor(List<String> configurationUris, QueryExecutorContext context)
			throws TeamRepositoryException;
}
