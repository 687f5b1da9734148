/*
 * Hands indexing-rule resources to the schema indexer service instead of producing RDF. Indexing
 * uploads the resource content under its URI. Deletion runs the inherited cleanup and then removes
 * the stored rule. Exceptions from either service call are logged as warnings and swallowed.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.ibm.team.jfs.app.rdf.IGraph;
import com.ibm.team.jfs.indexing.service.ISchemaIndexerService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;

import java.io.InputStream;

/**
 * Simply stores the contents of an indexing rule.
 */
public class IndexingRuleIndexer extends AbstractResourceIndexer
{
	public IndexingRuleIndexer()
	{
	}
	
	@Override
	public void delete(IResource resource, IndexingContext context)
	{
		// The inherited deletion runs first and outside the try, so an exception there propagates
		// and the stored rule is left in place.
		super.delete(resource, context);
		try
		{
			// Delete the stored indexing rule
			ISchemaIndexerService schemaIndexerService = (ISchemaIndexerService)getService(ISchemaIndexerService.class);
			schemaIndexerService.deleteIndexingRule(resource.getUri());
		}
		catch (Exception e)
		{
			getLog().warn("Error deleting indexing rule contents for: "+resource.getUri(), e);
		}
	}
	
	public IGraph index(IResource resource, IndexingContext context)
	{
		try
		{
			InputStream inputStream = contentAsInputStream(resource);
			ISchemaIndexerService schemaIndexerService = (ISchemaIndexerService)getService(ISchemaIndexerService.class);
			schemaIndexerService.uploadIndexingRule(resource.getUri(), inputStream);
		}
		catch (Exception e)
		{
			getLog().warn("Error indexing indexing rule contents for: "+resource.getUri(), e);
		}
		// Always null: a rule yields no graph, and its content reaches only the service.
		return null;
	}
}
