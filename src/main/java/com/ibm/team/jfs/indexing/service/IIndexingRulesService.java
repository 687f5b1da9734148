/*
 * Looks up indexing rules by namespace or content type, scoped by an app id and an index number,
 * and offers a clear method for each of four rule caches.
 */
package com.ibm.team.jfs.indexing.service;

public interface IIndexingRulesService {
	
	void clearRdfRulePropertiesCache();
	void clearTextRdfRulePropertiesCache();
	void clearTextRulePropertiesCache();
	void clearXmlIndexDescriptionsCache();
	
	DefaultTextIndexing getDefaultTextIndexingRuleForContentType(String contentType, String appId, int index);
	RdfRuleProperty[] getRdfRulePropertieByNS(String ns, String appId, int index);
	RdfRuleProperty[] getTextRdfRuleProperties(String ns, String appId, int index);
	TextRuleProperty[] getTextRuleProperties(String ns, String contentType, String appId, int index);
	XmlIndexDescription[] getXmlIndexDescriptionsByNS(String ns, String appId, String repositoryJPI, int index);
}
