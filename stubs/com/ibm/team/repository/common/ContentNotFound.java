package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's ContentNotFound (host absent): stored content is missing. */
public class ContentNotFound extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ContentNotFound(String message) {
		super(message);
	}
}
