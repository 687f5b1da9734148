package com.ibm.team.repository.service.internal;

import java.util.Map;

/* Stand-in for the Jazz framework's server configuration of one service (host absent). */
public interface IServerConfiguration {
	Map<String, Object> getPropertiesMap();
}
