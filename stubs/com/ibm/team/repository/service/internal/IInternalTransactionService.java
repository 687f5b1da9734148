package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

/* Stand-in for the Jazz framework's IInternalTransactionService (host absent). */
public interface IInternalTransactionService {
	void queuePostOutermostTransactionSyncExecutor(IPostOutermostTransactionSyncExecutor executor);

	<T> T runInNewTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;
}
