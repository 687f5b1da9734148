/*
 * An RDFTextIndexer that reads its model from Turtle content.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

public class TurtleTextIndexer extends RDFTextIndexer {

	@Override
	protected Model readRdf(IResource resource, IndexingContext context,
			IndexingProblemHandler problemHandler) throws Exception {
		// This is the only override, so all field extraction is inherited from RDFTextIndexer.
		return readTurtle(resource, context, problemHandler);
	}
}
