package com.ibm.team.jfs.indexing.service;

import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contains common functions which intended to be used by services in a cluster.
 */
public abstract class ClusterEnabledService extends TeamRawService implements IClusterEnabledService {
	
	/**
	 * Filled lazily by getLocalNodeId on first call and reused afterwards.
	 */
	protected String nodeId;

	/**
	 * @return <code>true</code> when the current cluster exists AND the supplied request is heading to this node.
	 */
	protected boolean isClusterRequest (HttpServletRequest request) throws IOException
	{
		IDistributedOperationService distributedService= getService(IDistributedOperationService.class);
		
		if(!distributedService.isInCluster()) {
			return false;
		}
		
		// URL.getPort returns -1 when no port is written, so an explicit default port and an
		// omitted one do not match.
		URL requestURL= new URL (request.getRequestURL().toString());
		URL publicRepoURL= new URL (getPublicRepositoryURL());
		
		// Resolving these hosts may do a DNS lookup. An unknown host throws UnknownHostException,
		// an IOException, out of this method.
		String requestHost= requestURL.getHost();
		int requestPort= requestURL.getPort();
		String publicRepoHost= publicRepoURL.getHost();
		int publicRepoPort= publicRepoURL.getPort();
		
		// compare the resolved addresses so that different names of the same host match
		if (InetAddress.getByName(requestHost).equals(InetAddress.getByName(publicRepoHost)) && (requestPort == publicRepoPort)) {
			return true;
		}

		return false;
	}
	
	@Override
	public String getLocalNodeId() {
		if (nodeId != null) {
			return nodeId;
		}
		IDistributedOperationService distributedService= getService(IDistributedOperationService.class);
		nodeId= distributedService.humanReadableNodeId();			       	
		return nodeId;
	}
			
	/**
	 * A null id is never local.
	 */
	public boolean isLocalNodeId (String id) {
		if (id == null) 
			return false;
				
		if (id.equals (getLocalNodeId())) {
			return true;
		}
		return false;
	}
	
	
}
