package com.ibm.team.repository.provision;

/* Stand-in for the Jazz framework's IProvisionService (host absent). */
public interface IProvisionService {
	/** The application's context URL, e.g. https://host:9443/jts. */
	String getContextConfigurationUrl();
}
