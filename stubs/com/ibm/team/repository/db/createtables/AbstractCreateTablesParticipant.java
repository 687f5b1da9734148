package com.ibm.team.repository.db.createtables;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/* Stand-in for the Jazz framework's AbstractCreateTablesParticipant (host absent): runs when the repository tables are created. */
public abstract class AbstractCreateTablesParticipant extends AbstractService {
	public abstract IStatus postCreateTables() throws TeamRepositoryException;
}
