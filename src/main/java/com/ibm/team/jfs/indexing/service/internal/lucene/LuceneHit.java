package com.ibm.team.jfs.indexing.service.internal.lucene;

/** One search result: the resource, its front side URI, its score and the errors recorded when it was indexed. */
public class LuceneHit {
	private final String resourceUri;
	private final String frontSideUri;
	private final float score;
	private final String configError;
	private final String syntaxError;

	public LuceneHit(String resourceUri, String frontSideUri, float score, String configError, String syntaxError) {
		this.resourceUri = resourceUri;
		this.frontSideUri = frontSideUri;
		this.score = score;
		this.configError = configError;
		this.syntaxError = syntaxError;
	}

	public String getResourceUri() {
		return this.resourceUri;
	}

	public String getFrontSideUri() {
		return this.frontSideUri;
	}

	public float getScore() {
		return this.score;
	}

	public String getConfigError() {
		return this.configError;
	}

	public String getSyntaxError() {
		return this.syntaxError;
	}
}
