/* Stand-in for the JFS framework's Resource implementation (host absent): the fields of a resource state. */
package com.ibm.team.jfs.resource.internal.impl;

import java.sql.Timestamp;

import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.AuditableHandle;

public class ResourceImpl extends ItemImpl implements Resource {
	private String uri;
	private String contentType;
	private IContent content;
	private boolean archived;
	private String contextUri;
	private IAuditableHandle predecessorState;
	private IResourceHandle storageArea;
	private IContributorHandle creator;
	private IContributorHandle modifiedBy;
	private Timestamp created;
	private Object changeId;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public IContent getContent() {
		return content;
	}

	public void setContent(IContent content) {
		this.content = content;
	}

	public long size() {
		return content == null ? 0 : content.getRawLength();
	}

	public IAuditableHandle getStateHandle() {
		AuditableHandle handle = new AuditableHandle();
		handle.setItemId(getItemId());
		handle.setStateId(getStateId());
		return handle;
	}

	public IAuditableHandle getPredecessorState() {
		return predecessorState;
	}

	public void setPredecessorState(IAuditableHandle predecessorState) {
		this.predecessorState = predecessorState;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public String getContextUri() {
		return contextUri;
	}

	public void setContextUri(String contextUri) {
		this.contextUri = contextUri;
	}

	public IResourceHandle getStorageArea() {
		return storageArea;
	}

	public void setStorageArea(IResourceHandle storageArea) {
		this.storageArea = storageArea;
	}

	public boolean isApplicationStorageArea() {
		return false;
	}

	/** Null: this host neither copies resources nor deletes their history. */
	public String getCopiedFromUri() {
		return null;
	}

	public IContributorHandle getCreator() {
		return creator;
	}

	public void setCreator(IContributorHandle creator) {
		this.creator = creator;
	}

	public IContributorHandle getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(IContributorHandle modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	/** The uncommitted change this state belongs to, null once committed. */
	public Object getChangeId() {
		return changeId;
	}

	public void setChangeId(Object changeId) {
		this.changeId = changeId;
	}
}
