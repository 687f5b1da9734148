/*
 * Indexes a Word-style document by letting Apache POI choose an extractor from the stream's
 * content, then feeding the full extracted text to the field collector and adding the resource's
 * properties.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;

public class MSWordTextIndexer extends AbstractTextIndexer {

	public void collectFields(IResource resource, int flags, IndexingContext context,
			IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int liveIndex, final String appId, boolean isPrivate) {
		
		InputStream content = context.contentAsInputStream(resource);
		if (content == null)
			return;
		// Resources of 30000000 bytes or more skip both text extraction and property collection,
		// but the stream is still closed below.
		if (resource.size() < 30000000L) {
			try {
				POITextExtractor extractor = ExtractorFactory.createExtractor(content);
				StringReader stringReader = new StringReader(extractor.getText());
				BufferedReader reader = new BufferedReader(stringReader);
				fieldCollector.addContentField(reader);
			} catch (Exception e) {
				problemHandler.handleConfigError(this, e);
				logException(resource, e);
			}
			// This step has its own try, so properties are still indexed when text extraction
			// fails.
			try    {
				addResourceProperties(resource, fieldCollector, context, appId);
			} catch (Exception e) {
				problemHandler.handleConfigError(this, e);
				logException(resource, e);
			}
		}
		close(content);
	}
}
