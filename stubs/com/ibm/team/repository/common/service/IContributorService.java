package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IContributorService (host absent): users. */
public interface IContributorService {
	/** The public URI of a user. */
	String getURIForContributor(IContributorHandle contributor) throws TeamRepositoryException;
}
