/*
 * Maps a storage-area URI to the auth key of its application storage area. On a miss it fetches
 * the storage area through the resource service and remembers the answer in a synchronized,
 * insertion-ordered map. A resource's URI is first reduced to a storage-area URI, so every
 * resource in one area shares one entry. Callers may also seed entries directly, either keeping an
 * existing value or replacing it.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class ConsumerKeyCache {

    /**
     * Returned, and not cached, when no storage area can be found for a resource.
     */
    private static final String NO_AUTH_KEY = IContext.PUBLIC.getUuidValue();

    /**
     * Shared by lookups and both setters, so application ids and storage-area URIs are keys in the
     * same map; this class never removes entries.
     */
    private Map<String,String> consumerKeyCache = Collections.synchronizedMap(new LinkedHashMap<String,String>(20));

    private AbstractService owningService;

    private IResourceServiceInternal resourceService;

    public ConsumerKeyCache(AbstractService owningService) {
        this.owningService = owningService;
        resourceService = owningService.getService(IResourceServiceInternal.class);
    }

    public String getConsumerKey(IResource resource) {
        String storageAreaURI = getStorageAreaURI(resource, owningService.getLog());
        return getConsumerKey(storageAreaURI, resource);
    }

    /**
     * The storageAreaURI is used only as the cache key, while a miss fetches through the resource.
     * A miss that finds no storage area returns NO_AUTH_KEY without caching it, so the next call
     * tries the fetch again.
     */
    public String getConsumerKey(String storageAreaURI, IResource resource) {
        String consumerKey = consumerKeyCache.get(storageAreaURI);
        if (consumerKey == null) {
            IApplicationStorageArea storageArea;
            if (resource.isApplicationStorageArea()) {
                storageArea = (IApplicationStorageArea) resource;
            } else {
                storageArea = getStorageArea(resource, resourceService);
            }
            if (storageArea == null) {
                return NO_AUTH_KEY;
            }
            consumerKey = storageArea.getAuthKey();
            consumerKeyCache.put(storageAreaURI, consumerKey);
        }
        return consumerKey;
    }

    /**
     * A resource with no storage-area handle counts as its own storage area if it is one.
     * Otherwise this returns null, and a fetch that throws also gives null, which getConsumerKey
     * turns into NO_AUTH_KEY.
     */
    public static IApplicationStorageArea getStorageArea(IResource resource, IResourceServiceInternal resourceService) {
        IResourceHandle handle = resource.getStorageArea();
        if (handle == null) {
            return (resource instanceof IApplicationStorageArea) ? (IApplicationStorageArea) resource : null;
        }
        try {
            return (IApplicationStorageArea) resourceService.basicFetchResource(handle, null);
        } catch (TeamRepositoryException e) { }
        return null;
    }

    public static String getStorageAreaURI(IResource resource, Log log) {
        String storageRelativeURI = resource.getUri();
        return (resource.isApplicationStorageArea()) ?
                storageRelativeURI :
                storageAreaPrefix(storageRelativeURI, log);
    }

    /**
     * Cuts at the last slash, so 'storage/app/doc' has its last slash at 11 and yields
     * 'storage/app'. When the last slash is at index 7, as in 'storage/admin', the whole string is
     * kept. With no slash, substring(0, -1) throws, and the warning is logged and the input
     * returned unchanged.
     */
    public static String storageAreaPrefix(String storageRelativeURI, Log log) {
        int lastSlash = storageRelativeURI.lastIndexOf("/");
        if ((lastSlash+1) == "storage/".length()) { //$NON-NLS-1$
            return storageRelativeURI; //don't strip off prefix since '/storage/' + 'admin' results in prefix '/storage/' (missing admin)
        }
        try {
            return storageRelativeURI.substring(0,lastSlash);
        } catch (Exception e) {
            log.warn(NLS.bind(Messages.getServerString("IndexingContext.InvalidStorageRelativeURI"), //$NON-NLS-1$
                    storageRelativeURI));
            return storageRelativeURI;
        }
    }

    /**
     * Keeps an existing value, so the first key stored for an application id wins, unlike
     * setStorageAreaConsumerKey, which always overwrites.
     */
    public void setConsumerKey(String appId, String consumerKey) {
        if (!consumerKeyCache.containsKey(appId)) {
            consumerKeyCache.put(appId, consumerKey);
        }
    }

    public void setStorageAreaConsumerKey(String storageAreaUri, String consumerKey) {
        consumerKeyCache.put(storageAreaUri, consumerKey);
    }
}
