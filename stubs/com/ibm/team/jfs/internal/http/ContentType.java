/* Stand-in for the JFS framework's ContentType (host absent): a parsed media type "type/subtype[;parameters]". */
package com.ibm.team.jfs.internal.http;

import java.util.Locale;

public class ContentType {
	private final String text;
	private final String type;
	private final String subtype;

	public ContentType(String contentType) {
		text = contentType == null ? "" : contentType.trim();
		int semi = text.indexOf(';');
		String mime = (semi < 0 ? text : text.substring(0, semi)).trim().toLowerCase(Locale.ENGLISH);
		int slash = mime.indexOf('/');
		type = slash < 0 ? mime : mime.substring(0, slash).trim();
		subtype = slash < 0 ? "" : mime.substring(slash + 1).trim();
	}

	/**
	 * Whether this type falls under {@code pattern}, ignoring parameters and case. The pattern may use "*" for the type or
	 * the subtype, and "*+suffix" for any subtype with that structured-syntax suffix (e.g. "application/*+xml").
	 */
	public boolean matches(ContentType pattern) {
		if (!pattern.type.equals("*") && !pattern.type.equals(type))
			return false;
		if (pattern.subtype.equals("*") || pattern.subtype.equals(subtype))
			return true;
		return pattern.subtype.startsWith("*+") && subtype.endsWith(pattern.subtype.substring(1));
	}

	@Override
	public String toString() {
		return text;
	}
}
