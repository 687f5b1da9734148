/* Stand-in for the JFS framework's IDistributedValue (host absent): a cluster-wide value with compare-and-set. */
package com.ibm.team.jfs.app.distributed;

public interface IDistributedValue<V, E extends Exception> {
	V get() throws E;

	boolean compareAndSet(V expected, V value) throws E;
}
