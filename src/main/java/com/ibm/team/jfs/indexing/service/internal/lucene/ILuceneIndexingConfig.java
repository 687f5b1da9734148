/*
 * Lookups for configuring Lucene text indexing: a default indexing rule per content type, and
 * field descriptions chosen by namespace and content type.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.resource.internal.FieldDescription;

import java.util.List;

public interface ILuceneIndexingConfig {
	
	public static enum DefaultTextIndexing {
		None, 
		Elements, 
		All
	}
	
	public DefaultTextIndexing getDefaultTextIndexingRuleForContentType( String contentType );
	
	public List<FieldDescription> getTextIndex( String namespace, String contentType );

}
