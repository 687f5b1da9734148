/*
 * A task that reindexes a resource, limited to lists of storage area locations and baseline
 * locations. toString prints a null array as all, while an empty array prints nothing, so null and
 * empty mean different scopes. Crash recovery is decided by the kind alone.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class ReindexTask extends Task {

	/**
	 * Package-visible; null here is printed as all, and an empty array lists none.
	 */
	String[] storageAreaLocations;
	String[] baselineLocations;
	
	public ReindexTask(String resourceURI, String[] storageAreaLocations, String[] baselineLocations,int kind, long timestamp) {
		super(resourceURI, kind, timestamp);
		this.storageAreaLocations = storageAreaLocations;
		this.baselineLocations = baselineLocations;
	}

	/**
	 * True only when built with K_CRASH_RECOVERY; Task.newCrashRecovery can pass other kinds.
	 */
	public boolean isCrashRecovery() {
		if (kind() == K_CRASH_RECOVERY) return true;
		return false;
	}
	
	public String toString() {
		StringBuilder buffer = new StringBuilder(super.toString());
		buffer.append("[storage locations:"); //$NON-NLS-1$
		if (storageAreaLocations != null) {
			int count = 0;
			for (String string : storageAreaLocations) {
				// The post-increment puts a comma before every element but the first, so {a,b}
				// prints a,b.
				if (count++ > 0)
					buffer.append(',');
				buffer.append(string);
			}
		} else {
			buffer.append("all"); //$NON-NLS-1$
		}
		buffer.append(']');
		
		buffer.append("[baseline locations:"); //$NON-NLS-1$
		if (baselineLocations != null) {
			int count = 0;
			for (String string : baselineLocations) {
				if (count++ > 0)
					buffer.append(',');
				buffer.append(string);
			}
		} else {
			buffer.append("all"); //$NON-NLS-1$
		}
		buffer.append(']');

		return buffer.toString();
	}
	
}
