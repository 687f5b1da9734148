package com.ibm.team.jfs.indexing.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * REST service that reports its cluster node id and can publish progress strings to the grid.
 */
public interface IClusterEnabledService extends ITeamRestService {

	/**
	 * @return  id of the current cluster node
	 */
	public String getLocalNodeId();
	
	/*
	 * Tries to send a given progress information string into the distributed cache (grid).
	 */
	public boolean sendProgressIntoTheGrid (String progressInfoString);
	
}
