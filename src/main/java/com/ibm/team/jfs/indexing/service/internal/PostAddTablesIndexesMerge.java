/*
 * Migration handler whose postAddTables step asks the indexing service to merge if needed. A
 * TeamRepositoryException becomes an ERROR status carrying its localized message instead of being
 * thrown; otherwise an OK status is returned.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractMigrationHandler;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PostAddTablesIndexesMerge extends AbstractMigrationHandler {

    public PostAddTablesIndexesMerge() {
	}

	@Override
	protected void initializeMapping() {
	}

	public IStatus postAddTables() throws TeamRepositoryException {
		IHttpIndexingService indexingService = getService(IHttpIndexingService.class);
		try {
			indexingService.mergeIfNeeded();
		}
		catch (TeamRepositoryException e ) {
			return new Status(IStatus.ERROR,"com.ibm.team.jfs",e.getLocalizedMessage());
		}
		return createOKStatus();
    }
}
