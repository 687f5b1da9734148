/*
 * Runs the subclass's execute on one daemon thread, repeating 60 seconds after each run ends, but
 * only in rounds where the manager reports this server as backup for the index kind that
 * isSynchronous picks. schedule starts the cycle; stopAndUnschedule ends it and waits up to one
 * period. Both are synchronized on the task, so they cannot interleave.
 */
package com.ibm.team.jfs.indexing.common;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A task that, once scheduled, runs {@link #execute(IProgressMonitor)} every minute
 * while this server is a backup server for its kind of index.
 */
public abstract class AbstractBackupServerTask {
	/**
	 * Serves as the first delay, the gap between runs and the wait limit in stopAndUnschedule.
	 */
	private static final long PERIOD_SECONDS = 60;
	private static final Log LOG = LogFactory.getLog(AbstractBackupServerTask.class);

	private final IPrimaryAndBackupServersManager manager;
	/**
	 * Null before schedule and again after stopAndUnschedule.
	 */
	private ScheduledExecutorService executor;

	protected AbstractBackupServerTask(IPrimaryAndBackupServersManager manager) {
		this.manager = manager;
	}

	public abstract void execute(IProgressMonitor monitor);

	public abstract boolean isSynchronous();

	public synchronized void schedule() {
		this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, AbstractBackupServerTask.this.getClass().getName());
				// A daemon thread does not keep the JVM alive at exit.
				thread.setDaemon(true);
				return thread;
			}
		});
		// With a fixed delay, runs never overlap. The first run comes 60 seconds after schedule.
		this.executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					// The role is checked again each round, so a switch between primary and backup
					// takes effect without rescheduling.
					if (AbstractBackupServerTask.this.manager.isRunningOnBackupServer(isSynchronous() ? IPrimaryAndBackupServersManager.IndexKind.SYNCHRONOUS : IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS)) {
						execute(new NullProgressMonitor());
					}
				} catch (TeamRepositoryException e) {
					// Only TeamRepositoryException is caught. Under the ScheduledExecutorService
					// contract, any other exception thrown out of run cancels all later runs.
					LOG.error(e);
				}
			}
		}, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	/** Stops the task, waiting a while for a running execution to end. */
	public synchronized void stopAndUnschedule() {
		if (this.executor == null) {
			return;
		}
		this.executor.shutdown();
		try {
			// If a run is still going after 60 seconds, the method returns anyway.
			this.executor.awaitTermination(PERIOD_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
		this.executor = null;
	}
}
