/* Stand-in for the JFS framework's model item base (host absent): an item, i.e. its AuditableHandle (item and state ids) with full state: context and time. */
package com.ibm.team.jfs.resource.internal.impl;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AuditableHandle;

public abstract class ItemImpl extends AuditableHandle implements IItem, Cloneable {
	private static final long serialVersionUID = 1L;
	private UUID contextId;
	private Timestamp modified;

	public ItemImpl() {
		setItemId(UUID.generate());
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

	@Override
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
