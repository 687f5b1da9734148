package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's ItemNotFoundException (host absent): an item or item state is missing. */
public class ItemNotFoundException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ItemNotFoundException(String message) {
		super(message);
	}
}
