package com.ibm.team.repository.common.model;

import java.io.Serializable;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;

/* Stand-in for the Jazz framework's AuditableHandle (host absent): a handle on one state of an item. */
public class AuditableHandle implements IAuditableHandle, Serializable {
	private static final long serialVersionUID = 1L;
	private UUID itemId;
	private UUID stateId;

	public UUID getItemId() {
		return itemId;
	}

	public void setItemId(UUID itemId) {
		this.itemId = itemId;
	}

	public UUID getStateId() {
		return stateId;
	}

	public void setStateId(UUID stateId) {
		this.stateId = stateId;
	}

	public boolean hasFullState() {
		return false;
	}
}
