package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.service.AbstractService;

/* Stand-in for the Jazz framework's AbstractMigrationStatusChangeListener (host absent): told of application migration states. */
public abstract class AbstractMigrationStatusChangeListener extends AbstractService {
	public abstract void migrationStatusChanged(String storageId, MigrationState status);

	public abstract IItemQuery query();
}
