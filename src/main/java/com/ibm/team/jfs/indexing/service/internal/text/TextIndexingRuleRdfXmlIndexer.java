package com.ibm.team.jfs.indexing.service.internal.text;

import com.hp.hpl.jena.rdfxml.xmlinput.FatalParsingErrorException;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

/**
 * This is an indexer for resources that contain textIndexingRule information.
 */
public class TextIndexingRuleRdfXmlIndexer extends AbstractTextIndexer {
	@Override
	public void collectFields(IResource resource, int flags, IndexingContext context, IndexingProblemHandler problemHandler,
			FieldCollector fieldCollector, int liveIndex, String appId, boolean isPrivate) {
		try {
			// flag 2: skip re-reading the content
			if ((flags & F_NO_SCHEMA) != 0) {
				return;
			}
			Model model = readRdfXml(resource, context, problemHandler);
			try {
				collectTextIndexingRuleFields(model, fieldCollector, resource, context, appId);
			} finally {
				// Closing in finally releases the model even when rule collection throws.
				model.close();
			}
		} catch (FatalParsingErrorException e) {
			// Cannot parse the source. Report it as a syntax error only,
			// without logging the exception.
			problemHandler.handleSyntaxError(this, e);
		} catch (Exception e) {
			// Every other failure, including a parse error not raised as
			// FatalParsingErrorException, becomes a config error and is logged.
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		}
	}
	
	@Override
	public void postDelete(IResource resource, IndexingContext context) {
		super.postDelete(resource, context);
		// The base cleanup runs first, then the cached text indexing rules are cleared once the
		// resource holding them is deleted.
		clearTextIndexingRulesCache(context);
	}
}
