package com.ibm.team.jfs.indexing.service;

import com.ibm.team.repository.common.UUID;

/**
 * An XML indexing rule property: the anchor path of its base rule, the predicate and object
 * paths relative to it, and the type of the object.
 */
public class XmlRuleProperty {

	public enum ObjectType {
		STRING, URI, DATE, INT, BOOLEAN, DECIMAL;

		/** The type named by a rule's objectType literal, in any case; STRING if null or unknown. */
		public static ObjectType parse(String literal) {
			for (ObjectType type : values()) {
				if (type.name().equalsIgnoreCase(literal)) {
					return type;
				}
			}
			return STRING;
		}
	}

	private final String anchor;
	private final String predicate;
	private final String object;
	private final ObjectType objectType;
	private final UUID uuid = UUID.generate();

	public XmlRuleProperty(String anchor, String predicate, String object, ObjectType objectType) {
		this.anchor = anchor;
		this.predicate = predicate;
		this.object = object;
		this.objectType = objectType;
	}

	public String getAnchor() {
		return this.anchor;
	}

	public String getPredicate() {
		return this.predicate;
	}

	public String getObject() {
		return this.object;
	}

	public ObjectType getObjectType() {
		return this.objectType;
	}

	/** Unique per property, it makes the paths of different rules distinct. */
	public UUID getUUID() {
		return this.uuid;
	}
}
