/* Stand-in for the JFS framework's model item base (host absent): identity, state, context and time of an item. */
package com.ibm.team.jfs.resource.internal.impl;

import java.io.Serializable;
import java.sql.Timestamp;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

public abstract class ItemImpl implements IItem, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	private UUID itemId = UUID.generate();
	private UUID stateId;
	private UUID contextId;
	private Timestamp modified;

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

	public UUID getContextId() {
		return contextId;
	}

	public void setContextId(UUID contextId) {
		this.contextId = contextId;
	}

	public Timestamp modified() {
		return modified;
	}

	public Timestamp getModified() {
		return modified;
	}

	public void setModified(Timestamp modified) {
		this.modified = modified;
	}

	public boolean hasFullState() {
		return true;
	}

	/** A copy to modify and save as a new state. */
	public IItem getWorkingCopy() {
		try {
			return (IItem) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
