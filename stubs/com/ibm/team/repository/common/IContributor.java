package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ContributorHandle;

/* Stand-in for the Jazz framework's IContributor (host absent): a user item and its item type. */
public interface IContributor extends IItem {
	IItemType ITEM_TYPE = new IItemType() {
		public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
			ContributorHandle handle = new ContributorHandle();
			handle.setItemId(itemId);
			return handle;
		}
	};
}
