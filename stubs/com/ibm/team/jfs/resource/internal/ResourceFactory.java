/* Stand-in for the JFS framework's ResourceFactory (host absent): creates new, unsaved model items. */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.internal.impl.IndexDescriptionImpl;
import com.ibm.team.jfs.resource.internal.impl.IndexerImpl;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.internal.impl.XMLSchemaImpl;

public class ResourceFactory {
	public static final ResourceFactory eINSTANCE = new ResourceFactory();

	public Resource createResource() {
		return new ResourceImpl();
	}

	public XMLSchema createXMLSchema() {
		return new XMLSchemaImpl();
	}

	public IndexDescription createIndexDescription() {
		return new IndexDescriptionImpl();
	}

	public Indexer createIndexer() {
		return new IndexerImpl();
	}
}
