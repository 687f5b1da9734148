/*
 * Reads the jfsIndexer extension point of com.ibm.team.jfs.indexing and keeps, for each indexer
 * added, a Subscription pairing its handled and excluded content types with the indexer
 * implementation. Subscriptions go into a text list, an RDF (non-text) list, or both, according to
 * the indexer's own flags. Lookups by content-type string scan the matching list once and memoise
 * the result per string, with a separate cache for each list. Every added extension clears both
 * caches so later lookups see the new subscription. initialize must run before any of this, since
 * it creates the lists and caches.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IIndexerDescriptor;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.rdf.SystemPropertiesIndexer;
import com.ibm.team.jfs.internal.http.ContentType;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class IndexerRegistry extends ExtensionRegistryReader<IIndexerDescriptor> {

    private static final String pluginId = "com.ibm.team.jfs.indexing";
    private static final String extensionPointId = "jfsIndexer";
    private List<Subscription> textSubscriptions;
    private List<Subscription> nonTextSubscriptions;
    private Hashtable<String, List<IResourceIndexer>> textIndexersCache;
    private Hashtable<String, List<IResourceIndexer>> nonTextIndexersCache;
    /**
     * A shared, immutable empty result is cached for content types that no subscription matches,
     * so misses are not rescanned.
     */
    private static final List<IResourceIndexer> NO_INDEXERS = Collections.emptyList();

    public IndexerRegistry() {
        super(pluginId, extensionPointId);
    }

    @Override
    public List<IIndexerDescriptor> getDescriptors() {
        return super.getDescriptors();
    }

    /**
     * Returns the cached list for key if present. Otherwise it builds one from subscriptionList in
     * registration order, with a matching SystemPropertiesIndexer moved to the front. For example,
     * if subscriptions A, S (system properties) and B all match "text/plain", the result is [S, A,
     * B]. If more than one SystemPropertiesIndexer matches, only the last one seen is kept.
     */
    private List<IResourceIndexer> getIndexers(String key, List<Subscription> subscriptionList,
            Hashtable<String, List<IResourceIndexer>> cache) {
        List<IResourceIndexer> indexers = cache.get(key);
        if (indexers == null) {
            ContentType contentType = new ContentType(key);
            IResourceIndexer systemPropertyIndexer = null;
            for (Subscription subscription : subscriptionList) {
                if (subscription.match(contentType)) {
                    if (indexers == null) {
                        // The list is allocated only on the first match, so a content type with no
                        // matches falls through to NO_INDEXERS.
                        indexers = new ArrayList<IResourceIndexer>(1);
                    }
                    IResourceIndexer indexer = subscription.getIndexer();
                    // The system properties indexer is held back and put first
                    if (indexer instanceof SystemPropertiesIndexer) {
                        systemPropertyIndexer = indexer;
                        continue;
                    }
                    indexers.add(subscription.getIndexer());
                }
            }
            if (indexers == null) {
                indexers = NO_INDEXERS;
            } else if (systemPropertyIndexer != null) {
                indexers.add(0, systemPropertyIndexer);
            }
            // Cached lists are returned to callers directly, so every caller for the same key
            // shares one instance.
            cache.put(key, indexers);
            return indexers;
        } else {
            return indexers;
        }
    }

    public List<IResourceIndexer> getNonTextIndexers(String contentType) {
        return getIndexers(contentType, nonTextSubscriptions, nonTextIndexersCache);
    }

    public List<IResourceIndexer> getTextIndexers(String contentType) {
        return getIndexers(contentType, textSubscriptions, textIndexersCache);
    }
    
    @Override
    protected IIndexerDescriptor handleExtensionAdded(IConfigurationElement configurationElement) throws Exception {
        IIndexerDescriptor indexerDescriptor = new IndexerDescriptor(configurationElement);
        IExtensionServiceElementDescriptor<IResourceIndexer> extensionServiceElementDescriptor = indexerDescriptor.getExtensionServiceElementDescriptor();
        // The service is started here and stopped again in handleExtensionRemoved.
        extensionServiceElementDescriptor.start();
        
        List<IHandlesContentTypeDescriptor> contentTypeDescriptors = indexerDescriptor.getHandlesContentTypeDescriptors();
        List<ContentType> handledContentTypes = new ArrayList<ContentType>(2);
        // Kept index-aligned with handledContentTypes: entry i holds the exclusions for handled
        // type i, or null when that descriptor has no excluding values.
        List<List<ContentType>> excludingContentTypes = new ArrayList<List<ContentType>>(2);
        for (IHandlesContentTypeDescriptor contentTypeDescriptor : contentTypeDescriptors) {
            handledContentTypes.add(new ContentType(contentTypeDescriptor.getContentType()));
            String[] excluding = contentTypeDescriptor.getExcluding();
            if (excluding == null) {
                excludingContentTypes.add(null);
            } else {
                List<ContentType> excludeList = new ArrayList<ContentType>(2);
                for (String excl : excluding) {
                    excludeList.add(new ContentType(excl));
                }
                excludingContentTypes.add(excludeList);
            }
        }
        IResourceIndexer resourceIndexer = extensionServiceElementDescriptor.getImplementation();
        Subscription subscription = new Subscription(handledContentTypes, excludingContentTypes, resourceIndexer);
        // The two flags are tested independently, so one indexer may join both lists or neither.
        if (resourceIndexer.isTextIndexer()) {
            textSubscriptions.add(subscription);
        }
        if (resourceIndexer.isRDFIndexer()) {
            nonTextSubscriptions.add(subscription);
        }
        // Both caches are cleared because the new subscription can change the result for content
        // types already cached, including ones cached as NO_INDEXERS.
        textIndexersCache.clear();
        nonTextIndexersCache.clear();
            
        return indexerDescriptor;
    }
    
    @Override
    protected void handleExtensionRemoved(IConfigurationElement configurationElement, IIndexerDescriptor indexerDescriptor) throws Exception {
        IExtensionServiceElementDescriptor<IResourceIndexer> extensionServiceElementDescriptor = indexerDescriptor.getExtensionServiceElementDescriptor();
        extensionServiceElementDescriptor.stop();
    }

    @Override
    protected void initialize() {
        super.initialize();
        textSubscriptions = new ArrayList<Subscription>(5);
        nonTextSubscriptions = new ArrayList<Subscription>(5);
        textIndexersCache = new Hashtable<String, List<IResourceIndexer>>(5);
        nonTextIndexersCache = new Hashtable<String, List<IResourceIndexer>>(5);
    }
}
