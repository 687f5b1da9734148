package com.ibm.team.repository.service;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IDistributedOperationService (host absent): cluster membership and shared maps. */
public interface IDistributedOperationService {
	boolean isInCluster();

	String humanReadableNodeId();

	<V> IDistributedMap<String, V, TeamRepositoryException> getStringKeyedMap(String name,
			IDistributedMap.Serializer<V, ?> serializer) throws TeamRepositoryException;

	<V> IDistributedValue<V, TeamRepositoryException> getValueHolder(String name,
			IDistributedMap.Serializer<V, byte[]> serializer) throws TeamRepositoryException;
}
