package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.resource.IResource;

/**
 * API all indexers must implement.
 * 
 */
public interface IResourceIndexer {

	/**
	 * If collecting statements, indicates that the resource belongs to a folder
	 * under a history folder. Caller should delete all statements about the
	 * resource if this flag was not given.
	 */
	public static final int F_HISTORY = 1;

	/**
	 * If collecting statements, indicates that the context element of the
	 * resource will no longer exist in the schema. Caller should delete all of
	 * the resource's statements of the form which defines the context.
	 */
	public static final int F_NO_SCHEMA = 2;

	/**
	 * Collects the indexable fields of the resource.
	 * 
	 * @param resource
	 * @param flags
	 * @param indexingContext
	 * @param problemHandler
	 */
	public void collectFields(IResource resource, int flags,
			IndexingContext indexingContext, IndexingProblemHandler problemHandler,
			FieldCollector collector, int index, String appId, boolean isPrivate);

	/**
	 * Collects statements about the indexed resource.
	 * 
	 * @param resource
	 * @param flags
	 *            If the resource's context documents are missing, the caller
	 *            must provide some flags. See F_* constants.
	 * @param context
	 * @param statementCollector
	 *            receives the resulting statements. It is never null.
	 */
	public void collectStatements(IResource resource, int flags,
			IndexingContext context, ModelCollector statementCollector,
			int index, String appId, boolean isPrivate);

	/**
	 * Complete any cleanup tasks after deleting staging directory.
	 */
	public void postDelete(IResource resource, IndexingContext indexingContext);

	/**
	 * Returns false if this indexer doesn't support the indexing of fields.
	 * Implementations of this method should always return true except for RDF
	 * schema indexers (schema files handle special syntax rules and can only
	 * provide indexing hints for fields, they cannot define the fields
	 * themselves).
	 * 
	 * @return true if this indexer supports the indexing of fields (using the
	 *         collectFields() method).
	 */
	boolean isTextIndexer();

	/**
	 * Returns false if this indexer doesn't support the indexing of RDF. Some
	 * indexers require full-text indexing but don't require RDF indexing.
	 * Indexers which return false must override the collectStatements() method
	 * so that it does nothing.
	 * 
	 * @return true if this indexer supports the indexing of RDF statements
	 *         (using the collectStatements() method).
	 */
	boolean isRDFIndexer();
}
