/* Stand-in for the JFS framework's ContentTypes (host absent): the media types the indexing code names, and matching. */
package com.ibm.team.jfs.internal.http;

import java.util.regex.Pattern;

public final class ContentTypes {
	public static final String CT_ANY_ANY = "*/*";
	public static final String CT_APP_XML = "application/xml";
	public static final String CT_TEXT_XML = "text/xml";
	public static final String CT_APP_RDF_XML = "application/rdf+xml";
	public static final String CT_APP_ATOM = "application/atom+xml";
	public static final String CT_APP_ATOM_ENTRY = "application/atom+xml;type=entry";
	public static final String CT_APP_ATOM_FEED = "application/atom+xml;type=feed";
	public static final String CT_TEXT_PLAIN = "text/plain";
	public static final String CT_TEXT_JSON = "text/json";
	public static final String CT_TEXT_TURTLE = "text/turtle";
	public static final String CT_APP_TURTLE = "application/x-turtle";
	public static final String CT_APP_NTRIPLES = "application/n-triples";
	/** Prefix of the indexing-rule types: "+xml", "+turtle" and "+ntriples" follow it. */
	public static final String CT_APP_INDEXER = "application/com.ibm.team.foundation.indexer";

	private static final String TOKEN = "[\\w!#$%&'*+.^`|~-]+";
	private static final Pattern VALID = Pattern.compile(TOKEN + "/" + TOKEN
			+ "(\\s*;\\s*" + TOKEN + "=(" + TOKEN + "|\"[^\"]*\"))*\\s*;?\\s*");

	private ContentTypes() {
	}

	/** Whether {@code actual} falls under {@code expected} (see {@link ContentType#matches}); false if either is null. */
	public static boolean isContentTypeMatch(String actual, String expected) {
		return actual != null && expected != null && new ContentType(actual).matches(new ContentType(expected));
	}

	/** Whether the text is a syntactically valid media type. */
	public static boolean validateContentType(String contentType) {
		return contentType != null && VALID.matcher(contentType.trim()).matches();
	}
}
