/* Stand-in for the JFS framework's XMLSchema implementation (host absent): the fields of an XML indexing schema. */
package com.ibm.team.jfs.resource.internal.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.jfs.resource.IIndexDescription;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.XMLSchema;
import com.ibm.team.repository.common.IItem;

public class XMLSchemaImpl extends ItemImpl implements XMLSchema {
	private String namespace;
	private String uriFriendlyNamespace;
	private IResourceHandle indexerXml;
	private List<IIndexDescription> indexDescriptions = new ArrayList<IIndexDescription>();

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getUriFriendlyNamespace() {
		return uriFriendlyNamespace;
	}

	public void setUriFriendlyNamespace(String uriFriendlyNamespace) {
		this.uriFriendlyNamespace = uriFriendlyNamespace;
	}

	/** Nothing reads it back: the component answers the schema's XML. */
	public void setOnlyForType(String onlyForType) {
	}

	public IResourceHandle getIndexerXml() {
		return indexerXml;
	}

	public void setIndexerXml(IResourceHandle indexerXml) {
		this.indexerXml = indexerXml;
	}

	public List<IIndexDescription> getIndexDescriptions() {
		return indexDescriptions;
	}

	@Override
	public IItem getWorkingCopy() {
		XMLSchemaImpl copy = (XMLSchemaImpl) super.getWorkingCopy();
		copy.indexDescriptions = new ArrayList<IIndexDescription>(indexDescriptions);
		return copy;
	}
}
