package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/* Stand-in for the Jazz framework's IRepositoryItemService (host absent): fetch, save and delete items. */
public interface IRepositoryItemService {
	/** The fetch profile "all properties". */
	String[] COMPLETE = null;

	IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

	/** The current states, in order, null for missing items. */
	IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;

	/** The state named by the handle's state id; ItemNotFoundException when missing. */
	IItem fetchState(IAuditableHandle handle, String[] properties) throws TeamRepositoryException;

	IItem[] fetchStates(IAuditableHandle[] handles, String[] properties) throws TeamRepositoryException;

	/** Saves a working copy as a new state and returns the saved item. */
	<T extends IItem> T saveItem(T item) throws TeamRepositoryException;

	void deleteItem(IItemHandle handle) throws TeamRepositoryException;

	IItemHandle getRepositoryRoot() throws TeamRepositoryException;
}
