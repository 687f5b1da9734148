package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's IItemType (host absent): creates handles of one item type. */
public interface IItemType {
	IItemHandle createItemHandle(UUID itemId, UUID stateId);
}
