package com.ibm.team.jfs.indexing.service;

/** An RDF indexing rule given by the system indexer property instead of the indexer property. */
public class RdfSystemRuleProperty extends RdfRuleProperty {

	public RdfSystemRuleProperty(String predicate, String object, String storageArea) {
		super(predicate, object, storageArea);
	}
}
