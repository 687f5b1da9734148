/*
 * Parses an N-Triples resource and copies into the shared collector only the statements accepted
 * by an RDFPropertySelector. The selector is built from the context, the index, the app id and the
 * resource's storage area. Any failure is reported as a configuration error and logged, and the
 * parsed model is closed in every case.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;

public class NTriplesIndexer extends AbstractResourceIndexer {

	@Override
	public void collectStatements(IResource resource, int flags,
			IndexingContext context, ModelCollector collector, int index, String appId, boolean isPrivate) {

		// Parse the current file
		Model model = null;
		try {
			model = readNTriples(resource, context, collector.getProblemHandler());
			String storageArea = context.storageAreaName(resource.getUri());
			// Statements are copied into the combined model here because the parsed model is
			// closed in finally right after.
			collector.add(model, new RDFPropertySelector(context, true, index, appId, storageArea));
		} catch (Exception e) {
			collector.getProblemHandler().handleConfigError(this, e);
			logException(resource, e);
			return;
		} finally {
			if (model != null) {
				model.close();
			}
		}
	}
}
