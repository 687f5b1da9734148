package com.ibm.team.jfs.indexing.service;

public interface IIndexingRulesService {
	
	void clearRdfRulePropertiesCache();
	void clearTextRdfRulePropertiesCache();
	void clearTextRulePropertiesCache();
	void clearXmlIndexDescriptionsCache();
	
	DefaultTextIndexing getDefaultTextIndexingRuleForContentType(String contentType, String appId, int option);
	RdfRuleProperty[] getRdfRulePropertieByNS(String ns, String baseOrDelta, int option);
	RdfRuleProperty[] getTextRdfRuleProperties(String ns, String baseOrDelta, int option);
	TextRuleProperty[] getTextRuleProperties(String ns, String baseOrDelta, String propertyNameFilter, int option);
	XmlIndexDescription[] getXmlIndexDescriptionsByNS(String ns, String baseOrDelta, String contentType, int option);
}
