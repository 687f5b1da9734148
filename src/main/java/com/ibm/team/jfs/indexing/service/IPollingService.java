package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Records resource changes per consumer and tells the index agents about them.
 * A change info is <code>&lt;stateId&gt;#&lt;millis&gt;</code>, "#" when there is none.
 */
public interface IPollingService {

	String getLastChangeInfo(String lastKnownChangeInfo, String consumerKey) throws TeamRepositoryException;

	long getTimestamp(String changeInfo);

	boolean hasPendingChange(String lastKnownChangeInfo, String consumerKey, long lastProcessedTimestamp) throws TeamRepositoryException;

	void recordChange(IResource resource, String consumerKey) throws TeamRepositoryException;

	void recordPendingChange(IResource resource, String consumerKey) throws TeamRepositoryException;
}
