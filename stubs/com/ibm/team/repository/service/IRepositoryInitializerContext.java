package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/* Stand-in for the Jazz framework's IRepositoryInitializerContext (host absent): inserts seed items into a new repository. */
public interface IRepositoryInitializerContext {
	void addNewSimpleItem(IItem item, UUID fixedItemId) throws TeamRepositoryException;

	void addNewAuditable(IItem auditable, UUID fixedItemId) throws TeamRepositoryException;

	IContentService getContentService();
}
