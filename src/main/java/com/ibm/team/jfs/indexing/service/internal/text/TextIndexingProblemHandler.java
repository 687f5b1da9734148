/*
 * Records indexing problems as a field on the document being built, keeping only the first problem
 * reported; any later config or syntax errors are ignored. The constructor registers the handler
 * with its field collector, so problems reported during collection go to that document.
 * logException writes a warning only for NullPointerException and ignores every other exception
 * type.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.repository.common.util.NLS;

import org.apache.lucene.document.Field;

/**
 * Handle problems when need to add document to Lucene.
 */
public class TextIndexingProblemHandler extends IndexingProblemHandler {
	
	private FieldCollector fieldCollector;
	private IndexingContext context;
	/**
	 * Shared by config and syntax errors: whichever is reported first is the only one recorded.
	 */
	private boolean isFirstError = true;
	
	public TextIndexingProblemHandler(FieldCollector fieldCollector, IndexingContext context) {
		this.fieldCollector = fieldCollector;
		this.fieldCollector.addProblemHandler(this);
		this.context = context;
	}
	
	private void addErrorField(IResourceIndexer indexer, String errorField, String message) {
		if (isFirstError) { // errors: field with the first error only
			isFirstError = false;
			
			String msg;
			if (indexer != null) {
				// With an indexer, the message is prefixed by that indexer's own message text and
				// a space.
				msg = getIndexerMessage(indexer) + " " + message;
			} else {
				msg = message;
			}
			
			// The error field is stored and analyzed, so its text can be both searched and read
			// back.
			fieldCollector.addField(new Field(errorField, msg, Field.Store.YES, Field.Index.ANALYZED), true);
		}		
	}
	
	@Override
	public void handleConfigError(IResourceIndexer indexer, String message) {
		addErrorField(indexer, "configError", message);
	}
	
	@Override
	public void handleSyntaxError(IResourceIndexer indexer, String message) {
		addErrorField(indexer, "syntaxError", message);
	}
	
	// syntax error reported from an exception, without an indexer
	public void handleSyntaxError(Exception e) {
		// With no indexer to name, the message is prefixed with "[TextIndexAgent] " instead.
		addErrorField(null, "syntaxError", "[TextIndexAgent] " + getExceptionMessage(e));
	}
	
	/**
	 * For NullPointerException, expect exception will show up in the log
	 */
	@Override
	public void logException(Exception e) {
		// The warning names the URI of the resource being indexed, taken from the field collector.
		if (e instanceof NullPointerException) {
			context.getLog().warn(NLS.bind(Messages.getServerString("TextIndexingProblemHandler.ExceptionDuringIndexing"), fieldCollector.getIndexedResource().getUri()), e); //$NON-NLS-1$
		}
		
	}

}
