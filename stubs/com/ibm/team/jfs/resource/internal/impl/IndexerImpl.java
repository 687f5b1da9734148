/* Stand-in for the JFS framework's Indexer implementation (host absent): an indexer item, known by its name. */
package com.ibm.team.jfs.resource.internal.impl;

import com.ibm.team.jfs.resource.internal.Indexer;

public class IndexerImpl extends ItemImpl implements Indexer {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
