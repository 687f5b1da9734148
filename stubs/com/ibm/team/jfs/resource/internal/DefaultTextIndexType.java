/* Stand-in for the JFS framework's DefaultTextIndexType model enumeration (host absent): index all text, element text, or none. */
package com.ibm.team.jfs.resource.internal;

public enum DefaultTextIndexType {
	ALL_LITERAL, ELEMENTS_LITERAL, NONE_LITERAL
}
