package com.ibm.team.repository.service;

import java.io.InputStream;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/* Stand-in for the Jazz framework's IContentService (host absent): stores content. */
public interface IContentService {
	IContent storeContent2(String contentType, String characterEncoding, InputStream data, long length, UUID predecessor)
			throws TeamRepositoryException;
}
