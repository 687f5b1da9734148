/*
 * Records indexing problems as statements in the model it was given, with the resource's frontside
 * URI as the subject. Only the first config or syntax error reported to a handler instance is
 * written, and later ones are dropped. logException writes to the context log only for
 * NullPointerException.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.util.NLS;

public class RDFIndexingProblemHandler extends IndexingProblemHandler {

	private Model model;
	private IResource resource;
	private IndexingContext context;
	/**
	 * Set to false by the first handleProblem call and never reset, so each handler adds at most
	 * one error statement.
	 */
	private boolean isFirstError = true;

	public RDFIndexingProblemHandler(Model model, IResource resource, IndexingContext context) {
		this.model = model;
		this.resource = resource;
		this.context = context;
	}

	public void handleConfigError(IResourceIndexer indexer, String msg) {
		handleProblem(indexer, model.createProperty(JFSConstants.JAZZ_INDEX_CONFIG_ERROR), msg);
	}

	private void handleProblem(IResourceIndexer indexer, Property errorProperty, String msg) {
		if (isFirstError) {
			isFirstError = false;
			String frontsideUri = context.frontsideResourceURI(resource.getUri());
			// The object is the indexer's message, one space, then msg, added as a literal under
			// the chosen error property.
			model.add(model.createResource(frontsideUri), errorProperty,
					getIndexerMessage(indexer) + " " + msg);
		}
	}

	public void handleSyntaxError(IResourceIndexer indexer, String msg) {
		handleProblem(indexer, model.createProperty(JFSConstants.JAZZ_INDEX_SYNTAX_ERROR), msg);
	}

	@Override
	public void logException(Exception e) {
		// Other exception types are ignored here; the indexers log them through their own
		// logException call.
		if (e instanceof NullPointerException) {
			context.getLog().warn(
					NLS.bind(
							Messages.getServerString("RDFIndexingProblemHandler.ExceptionDuringIndexing"), //$NON-NLS-1$
							resource.getUri()), e);
		}
	}
}
