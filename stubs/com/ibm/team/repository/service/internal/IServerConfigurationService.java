package com.ibm.team.repository.service.internal;

/* Stand-in for the Jazz framework's IServerConfigurationService (host absent): the configuration of a service by id. */
public interface IServerConfigurationService {
	IServerConfiguration getConfiguration(String id);
}
