/* Stand-in for the JFS framework's IDistributedMap (host absent): a cluster-wide map with compare-and-set updates. */
package com.ibm.team.jfs.app.distributed;

public interface IDistributedMap<K, V, E extends Exception> {
	/** Converts values to and from their stored form. */
	interface Serializer<V, S> {
		V deserialize(S stored) throws DistributedOperationException;

		S serialize(V value) throws DistributedOperationException;
	}

	V get(K key) throws E;

	V putIfAbsent(K key, V value) throws E;

	boolean replace(K key, V expected, V value) throws E;

	V remove(K key) throws E;
}
