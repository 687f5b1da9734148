/* Stand-in for the JFS framework's Timeable (host absent): something that happened at a time. */
package com.ibm.team.jfs.common.internal.concurrent;

public interface Timeable {
	long getTimestamp();
}
