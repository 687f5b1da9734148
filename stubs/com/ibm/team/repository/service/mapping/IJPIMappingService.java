package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IJPIMappingService (host absent): public URLs to and from Jazz public identifiers. */
public interface IJPIMappingService {
	String urlToJpi(String url) throws TeamRepositoryException;

	String jpiToUrl(String jpi) throws TeamRepositoryException;
}
