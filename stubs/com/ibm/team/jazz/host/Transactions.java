/* Stand-in for the Jazz transaction services (ITransactionService, IInternalTransactionService) and the asynchronous task
 * scheduler of the absent host: per-thread transactions over the stand-in repository; a transaction started inside another
 * joins it, runInNewTransaction starts an independent one; the outermost one commits (writes the repository) or rolls back
 * its changes, then runs the sync executors and post-outermost-transaction tasks queued during it. */
package com.ibm.team.jazz.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

import com.ibm.team.jfs.resource.internal.impl.ItemImpl;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;

public class Transactions implements ITransactionService, IInternalTransactionService, IInternalAsynchronousTaskSchedulerService {
	private static final Log LOG = LogFactory.getLog(Transactions.class);
	/** The values of currentTransactionType(). */
	static final int NONE = 1, READ_ONLY = 2, READ_WRITE = 3;

	/** An outermost transaction: the states of the items it changed as they were before, and what runs after it. */
	static final class Tx {
		final boolean readOnly;
		final Map<UUID, List<ItemImpl>> before = new HashMap<UUID, List<ItemImpl>>();
		final List<IPostOutermostTransactionSyncExecutor> executors = new ArrayList<IPostOutermostTransactionSyncExecutor>();
		final List<Object[]> tasks = new ArrayList<Object[]>();

		Tx(boolean readOnly) {
			this.readOnly = readOnly;
		}
	}

	private final Repository repository;
	private final Map<String, AbstractPostOutermostTransactionTask> tasks = new ConcurrentHashMap<String, AbstractPostOutermostTransactionTask>();
	private final ThreadLocal<LinkedList<Tx>> stack = new ThreadLocal<LinkedList<Tx>>() {
		@Override
		protected LinkedList<Tx> initialValue() {
			return new LinkedList<Tx>();
		}
	};

	Transactions(Repository repository) {
		this.repository = repository;
	}

	void registerTask(AbstractPostOutermostTransactionTask task) {
		tasks.put(task.getTaskId(), task);
	}

	/** The transaction of this thread, null outside one. */
	Tx current() {
		LinkedList<Tx> s = stack.get();
		return s.isEmpty() ? null : s.getLast();
	}

	public <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException {
		return current() != null ? runnable.run() : runInNewTransaction(readOnly, runnable);
	}

	public <T> T runInNewTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException {
		Tx tx = new Tx(readOnly);
		LinkedList<Tx> s = stack.get();
		s.addLast(tx);
		boolean committed = false;
		try {
			T result = runnable.run();
			s.removeLast();
			repository.commit(tx);
			committed = true;
			return result;
		} finally {
			if (s.peekLast() == tx)
				s.removeLast();
			if (!committed)
				repository.rollback(tx);
			ended(tx, committed);
		}
	}

	private void ended(Tx tx, boolean committed) {
		for (IPostOutermostTransactionSyncExecutor executor : tx.executors) {
			try {
				if (committed)
					executor.transactionSucceeded(tx.readOnly);
				else
					executor.transactionFailed();
			} catch (RuntimeException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		for (Object[] t : tx.tasks)
			runTask((String) t[0], (EObject[]) t[1], committed, tx.readOnly);
	}

	private void runTask(String taskId, EObject[] data, boolean succeeded, boolean readOnly) {
		AbstractPostOutermostTransactionTask task = tasks.get(taskId);
		if (task == null) {
			LOG.error("No post-outermost-transaction task " + taskId); //$NON-NLS-1$
			return;
		}
		try {
			if (succeeded)
				task.transactionSucceeded(data, readOnly);
			else
				task.transactionFailed(data);
		} catch (RuntimeException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/** NONE (1) outside a transaction, else READ_ONLY or READ_WRITE. */
	public int currentTransactionType() {
		Tx tx = current();
		return tx == null ? NONE : tx.readOnly ? READ_ONLY : READ_WRITE;
	}

	/** Outside a transaction the task runs at once. */
	public void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] data) {
		Tx tx = current();
		if (tx == null)
			runTask(taskId, data, true, false);
		else
			tx.tasks.add(new Object[] { taskId, data });
	}

	/** Outside a transaction the executor is told at once that "it" succeeded. */
	public void queuePostOutermostTransactionSyncExecutor(IPostOutermostTransactionSyncExecutor executor) {
		Tx tx = current();
		if (tx == null)
			executor.transactionSucceeded(false);
		else
			tx.executors.add(executor);
	}

	/** The scheduler runs in migration mode while an application migration is in progress. */
	public boolean schedulerMigrationModeEnabled() {
		return repository.host.isMigrationInProgress();
	}
}
