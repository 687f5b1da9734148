package com.ibm.team.repository.service;

/* Stand-in for the Jazz framework's IServerDescriptionService (host absent). */
public interface IServerDescriptionService {
	/** The public URL of the server. */
	String getPublicUriRoot();
}
