package com.ibm.team.jfs.indexing.service;

/** The XML indexing rules of a namespace, limited to a content type unless onlyForType is null or empty. */
public class XmlIndexDescription {
	private final String namespace;
	private final String onlyForType;
	private final XmlRuleProperty[] properties;

	public XmlIndexDescription(String namespace, String onlyForType, XmlRuleProperty[] properties) {
		this.namespace = namespace;
		this.onlyForType = onlyForType;
		this.properties = properties;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getOnlyForType() {
		return this.onlyForType;
	}

	public XmlRuleProperty[] getProperties() {
		return this.properties;
	}
}
