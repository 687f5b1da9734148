package com.ibm.team.jfs.indexing.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Service managing the indexing rules of namespaces.
 */
public interface ISchemaIndexerService extends ITeamRestService {

	/**
	 * Removes the indexing rule of the supplied namespace URI.
	 * 
	 * @param namespaceURI
	 *            URI to remove the indexing rule for.
	 * @throws TeamRepositoryException
	 * @throws IOException
	 */
	public void deleteIndexingRule(String namespaceURI) throws TeamRepositoryException, IOException;

	/**
	 * Replaces the indexing rule of the supplied namespace URI with the content read from the
	 * stream; failures surface as TeamRepositoryException or IOException.
	 */
	public void uploadIndexingRule(String namespaceURI, InputStream indexingRuleContent) throws TeamRepositoryException,
			IOException;

}
