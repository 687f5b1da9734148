package com.ibm.team.repository.service.internal;

import java.io.OutputStream;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IInternalContentService (host absent): reads stored content. */
public interface IInternalContentService {
	/** Copies the stored bytes into the stream. */
	void retrieveApplicationManagedContent(IContent content, OutputStream out) throws TeamRepositoryException;
}
