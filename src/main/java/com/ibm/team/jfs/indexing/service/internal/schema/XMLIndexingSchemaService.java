/*
 * Stores, looks up and deletes XML schemas, text schemas, their index or field descriptions and
 * their indexers through the repository item and query services, with a cache in front of each
 * lookup. Three cache regions are used: schema arrays keyed by namespace, description arrays keyed
 * by schema item UUID, and indexers keyed by the indexer name built from the context root. Reads
 * try the cache, fall back to the repository on a miss and write back what they get, while saves
 * and deletes set or drop entries. Every cache TimeoutException is swallowed, so a cache that does
 * not answer only costs a repository round trip.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.indexing.service.IXMLIndexingSchemaService;
import com.ibm.team.jfs.resource.IIndexDescription;
import com.ibm.team.jfs.resource.IIndexDescriptionHandle;
import com.ibm.team.jfs.resource.IIndexer;
import com.ibm.team.jfs.resource.IIndexerHandle;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.FieldDescription;
import com.ibm.team.jfs.resource.internal.FieldsTextDescription;
import com.ibm.team.jfs.resource.internal.XMLTextSchema;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.List;
import java.util.concurrent.TimeoutException;

public class XMLIndexingSchemaService extends AbstractService implements IXMLIndexingSchemaService {

    /**
     * Region names for the cache; the description region holds both IIndexDescription[] and
     * FieldDescription[] arrays, each keyed by the owning schema's item UUID.
     */
    private static final String SCHEMA_CACHE_KEY = "IXMLSchema";
    private static final String DESCRIPTION_CACHE_KEY = "IIndexDescription";
    private static final String INDEXER_CACHE_KEY = "IIndexer";
    /**
     * Empty results are cached as these shared arrays, so a later read gets a non-null hit and
     * skips the repository instead of querying again.
     */
    private static final IIndexDescription[] NO_DESCRIPTIONS = new IIndexDescription[0];
    private static final FieldDescription[] NO_FIELD_DESCRIPTIONS = new FieldDescription[0];
    private static final IXMLSchema[] NO_SCHEMAS = new IXMLSchema[0];

    /**
     * No separator is inserted, so the root's own trailing slash decides the form: root "/ctx/"
     * and namespace "urn:a" give "/ctx/indexing-rules/urn:a". The same string is both the cache
     * key and the query argument for the indexer.
     */
    public static String getIndexerName(IXMLSchema schema, String repositoryContextRoot) {
        return repositoryContextRoot + "indexing-rules/" + schema.getNamespace(); //$NON-NLS-1$
    }
    
    /**
     * Text schemas are named by item UUID rather than namespace, so each text schema item gets its
     * own indexer name.
     */
    public static String getIndexerName(XMLTextSchema schema, String repositoryContextRoot) {
        return repositoryContextRoot + "indexing-rules/" + schema.getItemId().getUuidValue(); //$NON-NLS-1$
    }
    
    /**
     * obscure out characters in a URL to create a (nearly) unique string that is safe to use in an index url
     */
    public static String onewayQuoteUrl(String url) {
    	// Each of eight characters becomes an underscore, e.g. "a:b/c?d=e" gives "a_b_c_d_e";
    	// different URLs can map to one string, as "a:b" and "a/b" both give "a_b".
    	return url.replace(":","_").replace("/","_").replace("?","_").replace("&","_").replace("=","_").replace("+","_").replace("#","_").replace(" ","_");
    }

    /**
     * The handle is resolved first, which may itself put it into the cache, and the cache entry is
     * removed only afterwards so no handle to the deleted item is left behind. A schema with no
     * indexer skips the delete but still clears the cache.
     */
    public void deleteIndexerFor(IXMLSchema schema, String repositoryContextRoot) throws TeamRepositoryException {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IIndexerHandle handle = getIndexerHandleFor(schema, repositoryContextRoot);
        if (handle != null) {
            itemService.deleteItem(handle);
        }
        
        try {
            ICacheService cacheService = getService(ICacheService.class);
            cacheService.remove(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot));
        } catch (TimeoutException e) {}
    }

	/**
	 * The cache entry is removed first; the handle is then resolved through the cache or a query
	 * and the item is deleted only if one is found.
	 */
	public void deleteTextIndexerFor(XMLTextSchema schema, String repositoryContextRoot) throws TeamRepositoryException {
		try {
			ICacheService cacheService = getService(ICacheService.class);
			cacheService.remove(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot));
		} catch (TimeoutException e) {}

		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IIndexerHandle handle = getTextIndexerHandleFor(schema, repositoryContextRoot);
		if (handle != null) {
			itemService.deleteItem(handle);
		}
	}

    /**
     * Dropping the namespace entry makes the next getSchemasByNS for that namespace query the
     * repository instead of returning an array that still holds this schema. Cache entries are
     * cleared before the item is deleted.
     */
    public void deleteXMLSchema(IXMLSchema schema) throws TeamRepositoryException {
        try {
            ICacheService cacheService = getService(ICacheService.class);
            cacheService.remove(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue());
            cacheService.remove(SCHEMA_CACHE_KEY, schema.getNamespace());
        } catch (TimeoutException e) {}
        
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        itemService.deleteItem(schema);
    }

	/**
	 * Only the description entry is cleared, since text schemas are never stored under the
	 * namespace region in this class.
	 */
	public void deleteXMLTextSchema(XMLTextSchema schema) throws TeamRepositoryException {
		try {
			ICacheService cacheService = getService(ICacheService.class);
			cacheService.remove(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue());
		} catch (TimeoutException e) {}

		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		itemService.deleteItem(schema);
	}

	/**
	 * On a cache miss the field handles of the schema are fetched as complete items and the
	 * resulting array, empty or not, is cached under the schema UUID.
	 */
	public FieldDescription[] getFieldDescriptionsFor(XMLTextSchema schema) throws TeamRepositoryException {
		ICacheService cacheService = getService(ICacheService.class);
		FieldDescription[] descriptions = null;
		try {
			descriptions = (FieldDescription[]) cacheService.get(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue());
		} catch (TimeoutException e) {}

		if (descriptions == null) {
			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			// The cast requires getFields() to return a FieldsTextDescription, and toArray into an
			// IIndexDescriptionHandle[] needs every element to be such a handle, or
			// ArrayStoreException is thrown.
			List<FieldDescription> handles = ((FieldsTextDescription) schema.getFields()).getFields();
			IItem[] items = itemService.fetchItems(handles.toArray(new IIndexDescriptionHandle[handles.size()]),
							IRepositoryItemService.COMPLETE);
			// A null from fetchItems is turned into the empty array, so callers never get null
			// from this method.
			if (items != null) {
				int length = items.length;
				descriptions = new FieldDescription[items.length];
				for (int i = 0; i < length; i++) {
					descriptions[i] = (FieldDescription) items[i];
				}
			} else {
				descriptions = NO_FIELD_DESCRIPTIONS;
			}
			try {
				cacheService.set(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue(), descriptions);
			} catch (TimeoutException e) {}
		}
		return descriptions;
	}

    /**
     * Same cache-aside flow as for text schemas, but the handles come from the schema's index
     * description list.
     */
    public IIndexDescription[] getIndexDescriptionsFor(IXMLSchema schema) throws TeamRepositoryException {
        ICacheService cacheService = getService(ICacheService.class);
        IIndexDescription[] descriptions = null;
        try {
            descriptions = (IIndexDescription[]) cacheService.get(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue());
        } catch (TimeoutException e) {}
        
        if (descriptions == null) {
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            List<IIndexDescription> handles = schema.getIndexDescriptions();
            IItem[] items = itemService.fetchItems(handles.toArray(new IIndexDescriptionHandle[handles.size()]), IRepositoryItemService.COMPLETE);
            if (items != null) {
            int length = items.length;
                descriptions = new IIndexDescription[items.length];
                for ( int i = 0; i < length; i++) {
                    descriptions[i] = (IIndexDescription) items[i];
                }
            } else {
                descriptions = NO_DESCRIPTIONS;
            }
            try {
                cacheService.set(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue(), descriptions);
            } catch (TimeoutException e) {}
        }
        return descriptions;
    }

    /**
     * Cache hit returns at once; on a miss the indexer is queried by name. A null result is not
     * cached, so a schema with no indexer queries the repository on every call.
     */
    public IIndexerHandle getIndexerHandleFor(IXMLSchema schema, String repositoryContextRoot) {
        ICacheService cacheService = getService(ICacheService.class);
        IIndexerHandle ret = null;
        try {
            ret = (IIndexerHandle) cacheService.get(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot));
        } catch (TimeoutException e) {}
        
        if (ret == null) {
            IQueryService queryService = getService(IQueryService.class);
            ret = Queries.queryForIndexer(queryService, getLog(), getIndexerName(schema, repositoryContextRoot));
            if (ret != null) {
                try {
                    cacheService.set(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot), ret);
                } catch (TimeoutException e) {}
            }
        }
        return ret;
    }

	/**
	 * Same as getIndexerHandleFor, except the name is built from the text schema's UUID.
	 */
	public IIndexerHandle getTextIndexerHandleFor(XMLTextSchema schema, String repositoryContextRoot) {
		ICacheService cacheService = getService(ICacheService.class);
		IIndexerHandle ret = null;
		try {
			ret = (IIndexerHandle) cacheService.get(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot));
		} catch (TimeoutException e) {}

		if (ret == null) {
			IQueryService queryService = getService(IQueryService.class);
			ret = Queries.queryForIndexer(queryService, getLog(), getIndexerName(schema, repositoryContextRoot));
			if (ret != null) {
				try {
					cacheService.set(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot), ret);
				} catch (TimeoutException e) {}
			}
		}
		return ret;
	}

    /**
     * Returns the schemas for a namespace, never null; a repository miss is cached as an empty
     * array.
     */
    public IXMLSchema[] getSchemasByNS(String nsUri) throws TeamRepositoryException {
        ICacheService cacheService = getService(ICacheService.class);
        IXMLSchema[] schemas = null;
        try {
            schemas = (IXMLSchema[]) cacheService.get(SCHEMA_CACHE_KEY, nsUri);
        } catch (TimeoutException e) {}
        
        if (schemas == null) {
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            IQueryService queryService = getService(IQueryService.class);
            // The concatenation turns a null nsUri into the text "null" for the query, while the
            // cache calls still use nsUri itself.
            schemas = Queries.queryForSchemasByNS(queryService, itemService, nsUri+"");
            if (schemas == null) {
                schemas = NO_SCHEMAS;
            }
            try {
                cacheService.set(SCHEMA_CACHE_KEY, nsUri, schemas);
            } catch (TimeoutException e) {}
        }
        return schemas;
    }

    /**
     * Saves the indexer and caches the saved copy under the schema's indexer name, so the next
     * handle lookup is served without a query. A null save result leaves the cache untouched.
     */
    public IIndexer saveXmlIndexer(IIndexer indexer, IXMLSchema schema, String repositoryContextRoot) throws TeamRepositoryException {
        IIndexer saved = null;
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        saved = itemService.saveItem(indexer);
        
        if (saved != null) {
            try {
                ICacheService cacheService = getService(ICacheService.class);
                cacheService.set(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot), saved);
            } catch (TimeoutException e) {}
        }
        return saved;
    }

	public IIndexer saveXmlTextIndexer(IIndexer indexer, XMLTextSchema schema, String repositoryContextRoot) throws TeamRepositoryException {
		IIndexer saved = null;
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		saved = itemService.saveItem(indexer);

		if (saved != null) {
			try {
				ICacheService cacheService = getService(ICacheService.class);
				cacheService.set(INDEXER_CACHE_KEY, getIndexerName(schema, repositoryContextRoot), saved);
			} catch (TimeoutException e) {}
		}
		return saved;
	}

    /**
     * After a successful save the entries are dropped rather than replaced, so the next reads
     * rebuild them from the repository; the keys come from the passed schema, not the saved one.
     */
    public IXMLSchema saveXMLSchema(IXMLSchema schema) throws TeamRepositoryException {
        IXMLSchema saved = null;
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        saved = itemService.saveItem(schema);
        if (saved != null) {
            try {
                ICacheService cacheService = getService(ICacheService.class);
                cacheService.remove(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue());
                cacheService.remove(SCHEMA_CACHE_KEY, schema.getNamespace());
            } catch (TimeoutException e) {}
        }
        return saved;
    }

	/**
	 * Only the description entry is dropped, as text schemas have no namespace entry here.
	 */
	public XMLTextSchema saveXMLTextSchema(XMLTextSchema schema) throws TeamRepositoryException {
		XMLTextSchema saved = null;
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		saved = itemService.saveItem(schema);
		if (saved != null) {
			try {
				ICacheService cacheService = getService(ICacheService.class);
				cacheService.remove(DESCRIPTION_CACHE_KEY, schema.getItemId().getUuidValue());
			} catch (TimeoutException e) {}
		}
		return saved;
	}

}
