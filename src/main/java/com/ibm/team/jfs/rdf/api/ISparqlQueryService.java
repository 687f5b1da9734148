package com.ibm.team.jfs.rdf.api;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * A rest service for sparql query.
 */
public interface ISparqlQueryService extends ITeamRestService {
	
}
