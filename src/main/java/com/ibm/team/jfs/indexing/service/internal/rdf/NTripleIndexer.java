/*
 * Parses a resource's N-Triples content into RDF graphs and merges them into one graph. Failures
 * are logged and give null instead of an exception.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.ibm.team.jfs.app.rdf.IGraph;
import com.ibm.team.jfs.app.rdf.parsers.NTripleParser;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

public class NTripleIndexer extends AbstractResourceIndexer
{
	public IGraph index(IResource resource, IndexingContext context)
	{
		try
		{
			NTripleParser parser = new NTripleParser();
			InputStream is = contentAsInputStream(resource);
			// The base URI is the context's frontside form of the stored URI; a malformed result
			// throws URISyntaxException, which is caught below.
			String resourceUri = context.frontsideResourceURI(resource.getUri());
			List<IGraph> subGraphsList = parser.parse(is, new URI(resourceUri));
			return merge(subGraphsList);
		}
		catch (Exception e)
		{
			getLog().warn("Error indexing NTriple contents for: "+resource.getUri(), e);
		}
		return null;
	}
}
