package com.ibm.team.repository.common.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IOAuthProviderService (host absent): the OAuth consumers. */
public interface IOAuthProviderService {
	/** The consumer key of the current request, or null. */
	String getCurrentConsumer();

	String getConsumerName(String consumerKey) throws TeamRepositoryException;

	boolean isConsumerPrivate(String consumerKey) throws TeamRepositoryException;
}
