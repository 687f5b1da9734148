/*
 * Gathers statements from several indexers into one in-memory model for a single indexed resource.
 * Indexers copy statements in through add, and getCombinedModel exposes the result. The problem
 * handler writes its error statements into that same model.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Selector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

/**
 * Collects statements being indexed by multiple indexers.
 * 
 */
public class ModelCollector {
	Model combinedModel = RDFUtil.createFreshModel();
	IndexingProblemHandler problemHandler;

	public ModelCollector(IResource indexedResource, IndexingContext context) {
		// The handler shares combinedModel, so recorded errors end up alongside the indexed
		// statements for the resource.
		problemHandler = new RDFIndexingProblemHandler(combinedModel, indexedResource, context);
	}

	/**
	 * Copies only the statements that match the selector. The iterator is closed in finally, even
	 * if adding fails part way.
	 */
	void add(Model otherModel, Selector selector) {
		StmtIterator itr = otherModel.listStatements(selector);
		try {
			combinedModel.add(itr);
		} finally {
			itr.close();
		}
	}

	void add(Statement statement) {
		combinedModel.add(statement);
	}

	public Model getCombinedModel() {
		return combinedModel;
	}
	
	public IndexingProblemHandler getProblemHandler() {
		return problemHandler;
	}
}
