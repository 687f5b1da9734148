package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's IContent (host absent): the descriptor of stored content. */
public interface IContent {
	UUID getContentId();

	long getRawLength();

	/** null means the platform default. */
	String getCharacterEncoding();

	String getContentType();
}
