/*
 * Task for one resource: keeps the resource URI, hands it with the kind and timestamp to the Task
 * constructor, and appends it to the string form.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class ResourceTask extends Task {

	private String resourceURI;

	public ResourceTask(String resourceURI, int kind, String description, long timeStamp) {
		super(resourceURI, kind, timeStamp);
		this.resourceURI = resourceURI;
	}

	public String resourceURI() {
		return this.resourceURI;
	}

	/**
	 * Yields the Task's own text followed by "[uri: " plus the URI and "]".
	 */
	public String toString() {
		return super.toString() + "[uri: " + resourceURI + "]";
	}

}
