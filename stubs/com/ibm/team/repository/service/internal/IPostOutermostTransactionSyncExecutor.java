package com.ibm.team.repository.service.internal;

/* Stand-in for the Jazz framework's IPostOutermostTransactionSyncExecutor (host absent): told how the outermost transaction ended. */
public interface IPostOutermostTransactionSyncExecutor {
	void transactionSucceeded(boolean wasReadOnly);

	void transactionFailed();
}
