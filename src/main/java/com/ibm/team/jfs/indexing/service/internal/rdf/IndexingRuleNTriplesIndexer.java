/*
 * Reads an N-Triples resource as indexing rules and passes the parsed model to the rule-statement
 * collection in the superclass. Any failure during parsing or collection is reported to the
 * collector's problem handler as a configuration error and logged. After a delete, the superclass
 * cleanup runs first and then the triple indexing rules cache held in the context is cleared.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;

public class IndexingRuleNTriplesIndexer extends AbstractResourceIndexer {

	@Override
	public void collectStatements(IResource resource, int flags,
			IndexingContext context, ModelCollector collector, int index, String appId, boolean isPrivate) {

		// Parse the current file
		Model indexingRulesModel = null;
		try {
			indexingRulesModel = readNTriples(resource, context, collector
					.getProblemHandler());
			collectRdfIndexingRuleStatements(indexingRulesModel, flags, context, collector, index, appId);
		} catch (Exception e) {
			collector.getProblemHandler().handleConfigError(this, e);
			logException(resource, e);
			return;
		} finally {
			// The model stays null if readNTriples throws, so only a model that was actually
			// created is closed, whether collection succeeded or not.
			if (indexingRulesModel != null) {
				indexingRulesModel.close();
			}
		}
	}

	public void postDelete(IResource resource, IndexingContext context) {
		super.postDelete(resource, context);

		clearTripleIndexingRulesCache(context);
	}
}
