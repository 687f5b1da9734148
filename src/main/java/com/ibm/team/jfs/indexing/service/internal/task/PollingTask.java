/*
 * A polling consistency-check task that also carries a change description, and reset lets one
 * instance be reused for a new time window.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class PollingTask extends ConsistencyCheckTask {

	private String changeInfo;
	
	public PollingTask(int kind, long since, long asOfDate, String info) {
		super(kind, since, asOfDate);
		changeInfo = info;
	}

	public String getChangeInfo() {
		return changeInfo;
	}

	/**
	 * Resets the inherited since and as-of window and replaces the change info, which may be null.
	 */
	public void reset(long since, long asOfDate, String info) {
		super.reset(since, asOfDate);
		changeInfo = info;
	}
	
	/**
	 * Null change info adds nothing; "abc" appends [change:abc] to the parent text.
	 */
	public String toString(){
		return new StringBuilder(super.toString())
				.append(changeInfo == null ? "" : "[change:"+changeInfo+"]" ) //$NON-NLS-1$ //$NON-NLS-2$
				.toString();
	}
}
