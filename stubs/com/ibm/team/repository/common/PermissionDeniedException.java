package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's PermissionDeniedException (host absent). */
public class PermissionDeniedException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}
}
