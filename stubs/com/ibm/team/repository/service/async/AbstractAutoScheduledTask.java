package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/* Stand-in for the Jazz framework's AbstractAutoScheduledTask (host absent): a task the host's scheduler runs periodically. */
public abstract class AbstractAutoScheduledTask extends AbstractService {
	public abstract String getTaskId();

	protected abstract void runTask() throws TeamRepositoryException;
}
