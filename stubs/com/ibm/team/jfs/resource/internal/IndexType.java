/* Stand-in for the JFS framework's IndexType model enumeration (host absent): the type of the object of an index rule. */
package com.ibm.team.jfs.resource.internal;

public enum IndexType {
	STRING_LITERAL("string"), INT_LITERAL("int"), BOOLEAN_LITERAL("boolean"), DATE_LITERAL("date"), URI_LITERAL("uri"),
	DECIMAL_LITERAL("decimal");

	private final String literal;

	private IndexType(String literal) {
		this.literal = literal;
	}

	/** The type written as {@code literal} in rules, null if none. */
	public static IndexType get(String literal) {
		for (IndexType t : values())
			if (t.literal.equals(literal))
				return t;
		return null;
	}
}
