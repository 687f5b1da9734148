/* Stand-in for the JFS framework's XMLSchema model interface (host absent): a modifiable IXMLSchema. */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

public interface XMLSchema extends IXMLSchema {
	IItem getWorkingCopy();

	void setContextId(UUID contextId);

	void setNamespace(String namespace);

	void setUriFriendlyNamespace(String uriFriendlyNamespace);

	void setOnlyForType(String onlyForType);

	void setIndexerXml(IResourceHandle indexerXml);
}
