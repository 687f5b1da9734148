package com.ibm.team.jfs.indexing.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Merges the per-application indexes found under the index root, when needed. */
public interface IMergeIndexService {

	/**
	 * indexRootDirectory holds the per-application indexes; nothing is merged unless needed.
	 */
	void mergeIfNeeded(String indexRootDirectory, String contextRoot) throws TeamRepositoryException;
}
