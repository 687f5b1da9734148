package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's LicenseNotGrantedException (host absent). */
public class LicenseNotGrantedException extends PermissionDeniedException {
	private static final long serialVersionUID = 1L;

	public LicenseNotGrantedException(String message) {
		super(message);
	}
}
