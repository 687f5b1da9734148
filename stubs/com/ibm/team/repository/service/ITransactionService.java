package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's ITransactionService (host absent): repository transactions. */
public interface ITransactionService {
	<T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;

	/** 1 means "not inside a transaction". */
	int currentTransactionType();

	/** Runs the post-outermost-transaction task with that id after the outermost transaction commits. */
	void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] data)
			throws TeamRepositoryException;
}
