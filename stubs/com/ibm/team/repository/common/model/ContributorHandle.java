package com.ibm.team.repository.common.model;

import java.io.Serializable;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

/* Stand-in for the Jazz framework's ContributorHandle (host absent): a handle on a user. */
public class ContributorHandle implements IContributorHandle, Serializable {
	private static final long serialVersionUID = 1L;
	private UUID itemId;

	public UUID getItemId() {
		return itemId;
	}

	public void setItemId(UUID itemId) {
		this.itemId = itemId;
	}

	public boolean hasFullState() {
		return false;
	}
}
