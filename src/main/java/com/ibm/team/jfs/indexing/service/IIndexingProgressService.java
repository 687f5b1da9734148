/*
 * Exchanges indexing progress between nodes: a requester posts a progress request with a consumer
 * key, each node posts progress info under its node id, and readers fetch that info, its timestamp
 * and the node id map, then remove entries or reset the request. Every method except getNodeIdSet
 * and updateMemberNodeId takes a TYPE choosing indexing or baseline progress.
 */
package com.ibm.team.jfs.indexing.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.HashMap;

public interface IIndexingProgressService {

	public enum TYPE { INDEXING, BASELINE };
	
	public long getLastProgressRequestTimeStamp(TYPE type) throws TeamRepositoryException;
	
	public String getLastProgressRequestConsumerKey(TYPE type) throws TeamRepositoryException;

	public HashMap<String, String> getNodeIdSet() throws TeamRepositoryException;
	
	public String getProgressInfo(String nodeId, TYPE type) throws TeamRepositoryException;
	
	public long getProgressInfoTimestamp(String nodeId, TYPE type) throws TeamRepositoryException;
	
	public void removeProgressInfo(String nodeId, TYPE type) throws TeamRepositoryException;

	public boolean resetProgressRequest(TYPE type) throws TeamRepositoryException;

	public boolean sendProgressInfo (String nodeId, TYPE type, String progressInfo) throws TeamRepositoryException;
	
	public boolean sendProgressRequest(TYPE type, String consumerKey) throws TeamRepositoryException;
	
	public void updateMemberNodeId (String nodeId) throws TeamRepositoryException;
	
}
