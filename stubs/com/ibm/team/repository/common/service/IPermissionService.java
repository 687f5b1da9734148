package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;

/* Stand-in for the Jazz framework's IPermissionService (host absent): role checks for the current user. */
public interface IPermissionService {
	void assertPermission(String role) throws PermissionDeniedException;
}
