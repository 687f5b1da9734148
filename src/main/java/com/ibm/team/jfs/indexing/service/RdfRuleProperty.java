package com.ibm.team.jfs.indexing.service;

/**
 * An RDF indexing rule: the predicate it selects, the indexers it names
 * (all, rdf, text or none) and the storage area it is limited to (null for any).
 */
public class RdfRuleProperty {
	private final String predicate;
	private final String object;
	private final String storageArea;

	public RdfRuleProperty(String predicate, String object, String storageArea) {
		this.predicate = predicate;
		this.object = object;
		this.storageArea = storageArea;
	}

	public String getPredicate() {
		return this.predicate;
	}

	public String getObject() {
		return this.object;
	}

	public String getStorageArea() {
		return this.storageArea;
	}
}
