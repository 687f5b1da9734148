package com.ibm.team.repository.common.model;

/* Stand-in for the Jazz framework's EMF RepositoryFactory (host absent): creates repository model objects. */
public class RepositoryFactory {
	public static final RepositoryFactory eINSTANCE = new RepositoryFactory();

	public ContributorHandle createContributorHandle() {
		return new ContributorHandle();
	}
}
