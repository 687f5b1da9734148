package com.ibm.team.repository.service.async;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.service.AbstractService;

/* Stand-in for the Jazz framework's AbstractPostOutermostTransactionTask (host absent): runs after an outermost transaction. */
public abstract class AbstractPostOutermostTransactionTask extends AbstractService {
	public abstract String getTaskId();

	public abstract void transactionFailed(EObject[] data);

	public abstract void transactionSucceeded(EObject[] data, boolean wasReadOnly);
}
