package com.ibm.team.jfs.indexing.service.internal.schema;

import com.ibm.team.jfs.indexing.service.DefaultTextIndexing;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.TextRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.internal.ConcurrentLRUCache;
import com.ibm.team.jfs.indexing.service.internal.LRUCache;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves indexing rules and caches their contents in memory
 */
public class IndexingRulesService extends AbstractService implements IIndexingRulesService {

	private static final XmlIndexDescription[] NO_XML_INDEX_DESCRIPTIONS = new XmlIndexDescription[0];
	private static final RdfRuleProperty[] NO_RDF_RULE_PROPERTIES = new RdfRuleProperty[0];
	private static final TextRuleProperty[] NO_TEXT_RULE_PROPERTIES = new TextRuleProperty[0];

	/**
	 * Maps keys of 186 characters or more to generated UUIDs, with a cacheSize of 200. If the LRU
	 * cache drops a key, its next lookup gets a new UUID. Entries cached under the old UUID are
	 * then no longer reached and are queried again.
	 */
	private LRUCache<String, String> itemKeyCache = new ConcurrentLRUCache<String, String>(50 /*initialCapacity*/, 200 /*cacheSize*/, 0.75F /*loadFactor*/, true /*accessOrder*/);
	/**
	 * Holds the domain agent ids whose Lucene index has been persisted since the last clear.
	 */
	private Set<Integer> persistedLuceneIndices = Collections.synchronizedSet(new HashSet<Integer>());
	private LRUCache<String,  XmlIndexDescription[]> xmlIndexDescriptionCache = new ConcurrentLRUCache<String,  XmlIndexDescription[]>(50, 200, 0.75F, true);
	private LRUCache<String,  RdfRuleProperty[]> rdfRulePropertyCache = new ConcurrentLRUCache<String,  RdfRuleProperty[]>(50, 200, 0.75F, true);
	private LRUCache<String,  TextRuleProperty[]> textRulePropertyCache = new ConcurrentLRUCache<String,  TextRuleProperty[]>(50, 200, 0.75F, true);
	private LRUCache<String,  RdfRuleProperty[]> textRdfRulePropertyCache = new ConcurrentLRUCache<String,  RdfRuleProperty[]>(50, 200, 0.75F, true);
	private LRUCache<String,  DefaultTextIndexing> defaultTextRulePropertyCache = new ConcurrentLRUCache<String,  DefaultTextIndexing>(50, 200, 0.75F, true);

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#clearRdfRulePropertiesCache()
	 */
	@Override
	public void clearRdfRulePropertiesCache() { rdfRulePropertyCache.clear(); }

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#clearTextRdfRulePropertiesCache()
	 */
	@Override
	public void clearTextRdfRulePropertiesCache() { persistedLuceneIndices.clear(); textRdfRulePropertyCache.clear(); }

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#clearTextRulePropertiesCache()
	 */
	@Override
	public void clearTextRulePropertiesCache() 
	{
		// Clearing the persisted ids together with the text caches makes the next text lookup
		// persist the index again before querying.
		persistedLuceneIndices.clear();
		textRulePropertyCache.clear(); 
		defaultTextRulePropertyCache.clear();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#clearXmlIndexDescriptionsCache()
	 */
	@Override
	public void clearXmlIndexDescriptionsCache() { xmlIndexDescriptionCache.clear(); }

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#getDefaultTextIndexingRuleForContentType(java.lang.String, java.lang.String, int)
	 */
	@Override
	public DefaultTextIndexing getDefaultTextIndexingRuleForContentType(String contentType, String appId, int domainAgentId)
	{
		// The key is a plain concatenation with no separator and without domainAgentId.
		// contentType "ab" with appId "c" gives the same key as "a" with "bc", and every domain
		// agent shares the entry.
		String itemKey = getItemKey(contentType + appId);

		// First try the cache
		DefaultTextIndexing defaultTextIndexing = defaultTextRulePropertyCache.get(itemKey);
		if (defaultTextIndexing == null) {
			ILuceneService luceneService = getService(ILuceneService.class);
			// Persist each index only once before querying it
			synchronized (persistedLuceneIndices) {
				if (!persistedLuceneIndices.contains(domainAgentId)) {
					luceneService.persist(domainAgentId, ILuceneService.ActionType.NORMAL);
					persistedLuceneIndices.add(domainAgentId);
				}
			}
			defaultTextIndexing = luceneService.getDefaultTextIndexingRuleForContentType(contentType, appId, domainAgentId);
			// Unlike the other lookups, a null result is not cached, so each later call for this
			// key queries Lucene again.
			if (defaultTextIndexing != null) {
				defaultTextRulePropertyCache.put(itemKey, defaultTextIndexing);
			}
		}

		return defaultTextIndexing;
	}

	/*
	 * Long keys are replaced by a generated UUID, remembered per key.
	 */
	private String getItemKey(String key)
	{
		// Keys of 186 characters or more are swapped for a UUID that stays the same while it
		// remains cached. Shorter keys are used as is.
		if(key.length() >= 186)
		{
			String temp = itemKeyCache.get(key);
			if(temp == null)
			{
				temp = UUID.generate().getUuidValue();
				itemKeyCache.put(key, temp);
			}
			
			return temp;
		}
		else
			return key;			
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#getRdfRulePropertieByNS(java.lang.String, java.lang.String, int)
	 */
	@Override
	public RdfRuleProperty[] getRdfRulePropertieByNS(String nsUri, String appid, int domainAgentId)
	{
		// As in the other lookups, domainAgentId is not part of the key.
		String itemKey = getItemKey(nsUri + appid);

		// First try the cache
		RdfRuleProperty[] rdfRuleProperties = rdfRulePropertyCache.get(itemKey);
		if (rdfRuleProperties == null) {
			// Not found in the cache, so run the query
			IRDFService rdfService = getService(IRDFService.class);
			rdfRuleProperties = rdfService.getRdfRulePropertieByNS(nsUri, appid, domainAgentId);
			// Remember null as an empty array in the cache, so we don't keep re-querying
			if (rdfRuleProperties == null) {
				// The shared empty array means "queried, nothing found", while a null from the
				// cache still means "not yet queried".
				rdfRuleProperties = NO_RDF_RULE_PROPERTIES;
			}
			// The cached array itself is returned to every caller, so changing its elements
			// changes what later callers get.
			rdfRulePropertyCache.put(itemKey, rdfRuleProperties);
		}

		return rdfRuleProperties;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#getTextRdfRuleProperties(java.lang.String, java.lang.String, int)
	 */
	@Override
	public RdfRuleProperty[] getTextRdfRuleProperties(String namespace, String appId, int domainAgentId)
	{
		String itemKey = getItemKey(namespace + appId);

		// First try the cache
		RdfRuleProperty[] rdfRuleProperties = textRdfRulePropertyCache.get(itemKey);
		if (rdfRuleProperties == null) {
			ILuceneService luceneService = getService(ILuceneService.class);
			// Persist each index only once before querying it
			synchronized (persistedLuceneIndices) {
				if (!persistedLuceneIndices.contains(domainAgentId)) {
					luceneService.persist(domainAgentId, ILuceneService.ActionType.NORMAL);
					persistedLuceneIndices.add(domainAgentId);
				}
			}
			rdfRuleProperties = luceneService.getRdfRuleProperties(namespace, appId, domainAgentId);
			// Remember null as an empty array in the cache, so we don't keep re-querying
			if (rdfRuleProperties == null) {
				rdfRuleProperties = NO_RDF_RULE_PROPERTIES;
			}
			textRdfRulePropertyCache.put(itemKey, rdfRuleProperties);
		}

		return rdfRuleProperties;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#getTextRuleProperties(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public TextRuleProperty[] getTextRuleProperties(String namespace, String contentType, String appId, int domainAgentId)
	{
		// Namespace, contentType and appId run together with no separator to form the key.
		String itemKey = getItemKey(namespace + contentType + appId);

		// First try the cache
		TextRuleProperty[] textRuleProperties = textRulePropertyCache.get(itemKey);
		if (textRuleProperties == null) {
			ILuceneService luceneService = getService(ILuceneService.class);
			// Persist each index only once before querying it
			synchronized (persistedLuceneIndices) {
				if (!persistedLuceneIndices.contains(domainAgentId)) {
					luceneService.persist(domainAgentId, ILuceneService.ActionType.NORMAL);
					persistedLuceneIndices.add(domainAgentId);
				}
			}
			textRuleProperties = luceneService.getTextRuleProperties(namespace, contentType, appId, domainAgentId);
			// Remember null as an empty array in the cache, so we don't keep re-querying
			if (textRuleProperties == null) {
				textRuleProperties = NO_TEXT_RULE_PROPERTIES;
			}
			textRulePropertyCache.put(itemKey, textRuleProperties);
		}

		return textRuleProperties;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.indexing.service.IIndexingRulesService#getXmlIndexDescriptionsByNS(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public XmlIndexDescription[] getXmlIndexDescriptionsByNS(String nsUri, String appid, String repositoryJPI, int domainAgentId)
	{
		// Neither repositoryJPI nor domainAgentId is part of the key, so a cached result is
		// returned for any value of them.
		String itemKey = getItemKey(nsUri + appid);

		// First try the cache
		XmlIndexDescription[] xmlIndexDescriptions = xmlIndexDescriptionCache.get(itemKey);
		if (xmlIndexDescriptions == null) {
			// Not found in the cache, so run the query
			IRDFService rdfService = getService(IRDFService.class);
			xmlIndexDescriptions = rdfService.getXmlIndexDescriptions(nsUri, appid, domainAgentId, repositoryJPI);
			// Remember null as an empty array in the cache, so we don't keep re-querying
			if (xmlIndexDescriptions == null) {
				xmlIndexDescriptions = NO_XML_INDEX_DESCRIPTIONS;
			}
			xmlIndexDescriptionCache.put(itemKey, xmlIndexDescriptions);
		}

		return xmlIndexDescriptions;
	}
}
