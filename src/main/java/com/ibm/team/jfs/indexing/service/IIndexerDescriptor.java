/*
 * Describes one registered indexer: the extension descriptor that yields its IResourceIndexer and
 * the content-type descriptors it handles. ELEMENT and PLUGIN_ID name the extension element and
 * the plugin.
 */
package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.indexing.service.internal.IHandlesContentTypeDescriptor;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import java.util.List;

public interface IIndexerDescriptor {

  public static final String ELEMENT = "indexer"; //$NON-NLS-1$
  public static final String PLUGIN_ID = "com.ibm.team.jfsIndexer"; //$NON-NLS-1$

  public IExtensionServiceElementDescriptor<IResourceIndexer> getExtensionServiceElementDescriptor();

  public List<IHandlesContentTypeDescriptor> getHandlesContentTypeDescriptors();

}
