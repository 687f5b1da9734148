package com.ibm.team.repository.migration;

import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/* Stand-in for the Jazz framework's AbstractDataMigrationHandler (host absent): exports and imports a component's data. */
public abstract class AbstractDataMigrationHandler extends AbstractService {
	public abstract void exportData(OutputStream out) throws TeamRepositoryException;

	public abstract void importData(InputStream in) throws TeamRepositoryException;
}
