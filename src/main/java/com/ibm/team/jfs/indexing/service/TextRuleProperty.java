package com.ibm.team.jfs.indexing.service;

/** A text indexing rule: the path it matches, the field name (nullable) and the boost weight (nullable). */
public class TextRuleProperty {
	private final String match;
	private final String name;
	private final String weight;

	public TextRuleProperty(String match, String name, String weight) {
		this.match = match;
		this.name = name;
		this.weight = weight;
	}

	public String getMatch() {
		return this.match;
	}

	public String getName() {
		return this.name;
	}

	public String getWeight() {
		return this.weight;
	}
}
