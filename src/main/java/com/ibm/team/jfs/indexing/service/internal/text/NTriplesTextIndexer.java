package com.ibm.team.jfs.indexing.service.internal.text;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

/**
 * An IIndexer that indexes content and properties from RDF files in NTRIPLES format.
 */
public class NTriplesTextIndexer extends RDFTextIndexer {
		
	public NTriplesTextIndexer() {
		super();
	}
	
	/**
	 * Makes the RDF indexing read the resource as N-Triples. Exceptions propagate to the caller.
	 */
	protected Model readRdf(IResource resource, IndexingContext context, IndexingProblemHandler problemHandler)
	throws Exception {
		return readNTriples(resource, context, problemHandler);
	}
}
