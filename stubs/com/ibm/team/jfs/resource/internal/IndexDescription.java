/* Stand-in for the JFS framework's IndexDescription model interface (host absent): a modifiable rule of an XML indexing schema. */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.IIndexDescription;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

public interface IndexDescription extends IIndexDescription {
	IItem getWorkingCopy();

	void setContextId(UUID contextId);

	void setElement(String element);

	void setPropertyGroup(String propertyGroup);

	void setPredicate(String predicate);

	void setObject(String object);

	void setObjectType(IndexType objectType);

	void setSecondaryResource(String secondaryResource);
}
