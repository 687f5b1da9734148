/* Stand-in for the JFS framework's IXMLSchema (host absent): the XML indexing schema of a namespace. */
package com.ibm.team.jfs.resource;

import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.IItem;

public interface IXMLSchema extends IItem {
	String getNamespace();

	String getUriFriendlyNamespace();

	Timestamp modified();

	List<IIndexDescription> getIndexDescriptions();

	/** The resource holding the schema's XML specification. */
	IResourceHandle getIndexerXml();
}
