package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's ITransactionRunnable (host absent): work done inside a transaction. */
public interface ITransactionRunnable<T> {
	T run() throws TeamRepositoryException;
}
