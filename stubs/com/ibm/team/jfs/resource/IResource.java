/* Stand-in for the JFS framework's IResource (host absent): one state of a stored JFS resource. */
package com.ibm.team.jfs.resource;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

public interface IResource extends IResourceHandle, IItem {
	/** Storage-relative URI, e.g. "storage/area/name", "baselines/id", "reindex/id". */
	String getUri();

	void setUri(String uri);

	String getContentType();

	void setContentType(String contentType);

	IContent getContent();

	void setContent(IContent content);

	/** The size of the content in bytes. */
	long size();

	UUID getStateId();

	/** A new handle on this state. */
	IAuditableHandle getStateHandle();

	/** The state before this one, null for the first. */
	IAuditableHandle getPredecessorState();

	/** When this state was saved. */
	Timestamp modified();

	Timestamp getModified();

	boolean isArchived();

	void setArchived(boolean archived);

	UUID getContextId();

	void setContextId(UUID contextId);

	String getContextUri();

	void setContextUri(String contextUri);

	/** The application storage area holding this resource, null for storage areas. */
	IResourceHandle getStorageArea();

	boolean isApplicationStorageArea();

	String getCopiedFromUri();
}
