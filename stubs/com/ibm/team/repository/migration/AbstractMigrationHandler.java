package com.ibm.team.repository.migration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/* Stand-in for the Jazz framework's AbstractMigrationHandler (host absent): a repository migration step. */
public abstract class AbstractMigrationHandler extends AbstractService {
	protected abstract void initializeMapping();

	public abstract IStatus postAddTables() throws TeamRepositoryException;

	protected IStatus createOKStatus() {
		return Status.OK_STATUS;
	}
}
