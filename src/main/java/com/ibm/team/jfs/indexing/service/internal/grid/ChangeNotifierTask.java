/*
 * Runs after the outermost transaction ends and passes each queued resource and consumer key to
 * the polling service. The data array carries TaskParam objects; only a successful transaction
 * leads to recorded changes.
 */
package com.ibm.team.jfs.indexing.service.internal.grid;

import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

public class ChangeNotifierTask extends AbstractPostOutermostTransactionTask {

	public static String TASKID = ChangeNotifierTask.class.getSimpleName();
	
	/**
	 * Carrier for one change: the resource and consumer key, stored as package-private fields that
	 * the callback reads directly.
	 */
	public static class TaskParam  extends BasicEObjectImpl {
		IResource resource;
		String consumerKey;
	}
	
	public String getTaskId() {
		return TASKID;
	}

	/**
	 * Nothing is recorded when the transaction fails.
	 */
	public void transactionFailed(EObject[] data) {
		
	}

	@Override
	public void transactionSucceeded(EObject[] data,
			boolean wasReadOnly) {
		try {
			IPollingService pollingService = this.getService(IPollingService.class);
			for (EObject param : data) {
				// The cast expects every element to be a TaskParam; any other type throws
				// ClassCastException, which the catch below does not handle.
				TaskParam taskparam = (TaskParam) param;
				pollingService.recordChange(taskparam.resource, taskparam.consumerKey);
			}
		} catch (TeamRepositoryException e) {
			// The exception is only logged; a failure on one element ends the loop, so later
			// elements are not recorded.
			this.getLog().error(e.getMessage(), e);
		}
		
	}

}
