package com.ibm.team.repository.service.internal;

/* Stand-in for the Jazz framework's IInternalAsynchronousTaskSchedulerService (host absent). */
public interface IInternalAsynchronousTaskSchedulerService {
	boolean schedulerMigrationModeEnabled();
}
