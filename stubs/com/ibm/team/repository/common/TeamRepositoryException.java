package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's TeamRepositoryException (host absent): the checked base of repository errors. */
public class TeamRepositoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
