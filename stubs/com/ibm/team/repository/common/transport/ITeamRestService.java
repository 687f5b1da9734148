package com.ibm.team.repository.common.transport;

/* Stand-in for the Jazz framework's ITeamRestService (host absent): marks a service reachable over HTTP. */
public interface ITeamRestService {
}
