package com.ibm.team.repository.service;

/* Stand-in for the Jazz framework's IServerModeService (host absent). */
public interface IServerModeService {
	boolean isThisApplication();
}
