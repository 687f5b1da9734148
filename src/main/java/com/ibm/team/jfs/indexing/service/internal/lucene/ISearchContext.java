/*
 * Services and settings that result-writing code needs. InDatabaseAllDocsCollector prefixes stored
 * URIs with getRepositoryURL for query-scope checks and reports caching failures through getLog.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;

import org.apache.commons.logging.Log;

public interface ISearchContext {

    IRepositoryItemService getItemService();

    String getRepositoryContextRoot();

    IResource getResource(String pfkUri);

    String getRepositoryURL();

    Log getLog();

    IContributorService getContributorService();

    public IInternalVVCConfigurationCacheService getIInternalVVCConfigurationCacheService();
}
