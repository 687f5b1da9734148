/*
 * Indexes a plain-text resource by decoding its stream with the resource's declared character
 * encoding and passing a buffered reader over it to the field collector, then adding resource
 * properties.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An IIndexer that indexes the text content provided by a plain text file.
 * 
 */
public class PlainTextIndexer extends AbstractTextIndexer {

	public void collectFields(IResource resource, int flags, IndexingContext context,
			IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int liveIndex, final String appId, boolean isPrivate) {
		
		InputStream content = context.contentAsInputStream(resource);
		if (content == null)
			return;
		try {
			InputStreamReader streamReader = new InputStreamReader(content, resource.getContent().getCharacterEncoding());
			BufferedReader reader = new BufferedReader(streamReader);
	    	fieldCollector.addContentField(reader);			
		} catch (Exception e)    {
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
			// The stream is closed here only on failure; on success, the reader handed to the
			// field collector still wraps it.
			close(content);
		}
		// Properties are added even when content indexing fails.
		try    {
			addResourceProperties(resource, fieldCollector, context, appId);
		} catch (Exception e) {
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		}
	}
			
}
