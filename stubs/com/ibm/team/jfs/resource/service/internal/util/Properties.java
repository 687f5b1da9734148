/* Stand-in for the JFS framework's Properties (host absent): namespaces of property names. */
package com.ibm.team.jfs.resource.service.internal.util;

public final class Properties {
	/** A namespace URI; names in it are the URI followed by the local name. */
	public static final class Namespace {
		private final String uri;

		Namespace(String uri) {
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}

		public String namespacedName(String localName) {
			return uri + localName;
		}
	}

	public static final Namespace NAMESPACE_JFS = new Namespace("http://jazz.net/xmlns/prod/jazz/jfs/1.0/");
	public static final Namespace NAMESPACE_DC = new Namespace("http://purl.org/dc/terms/");
	public static final Namespace NAMESPACE_RDF = new Namespace("http://www.w3.org/1999/02/22-rdf-syntax-ns#");

	private Properties() {
	}
}
