/*
 * Indexes XML resources by streaming their content through XmlTextExtractor with a reader borrowed
 * from this instance's pool, then adds the resource properties. The two steps run in separate try
 * blocks, so a failed XML extraction still lets the resource properties be collected.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.InputStream;

/**
 * This is an indexer for resources that contain XML data.
 */
public class XmlTextIndexer extends AbstractTextIndexer {
	/** the pool of pre-configured XML readers */
	private PooledXmlReader pool = XmlTextExtractor.createPooledXmlReader();

	@Override
	public void collectFields(IResource resource, int flags, IndexingContext context, IndexingProblemHandler problemHandler,
			FieldCollector fieldCollector, int liveIndex, String appId, boolean isPrivate) {
		InputStream xml = null;
		try {
			xml = context.contentAsInputStream(resource);
			if (xml == null) {
				// Returning here also skips addResourceProperties, so content with no stream gets
				// no fields at all.
				return;
			}
			// Passing true turns on lax attribute parsing, so attribute rules match any attribute
			// namespace. The raw content length sizes the cached buffers, and liveIndex selects
			// which rules apply.
			XmlTextExtractor.extractFrom(xml, resource.getContentType(), resource.getContent().getCharacterEncoding(),
					appId, this.getService(IIndexingRulesService.class), this, problemHandler,
					new IndexingErrorHandler(problemHandler), fieldCollector, true, pool,
					this.getService(ICachedContentService.class), resource.getContent().getRawLength(),
					liveIndex);
		} catch (Exception e) {
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		} finally {
			// The stream is closed whether extraction succeeded or threw.
			close(xml);
		}
		// add any resource properties
		try {
			// This step is guarded on its own, so an error here is reported without affecting the
			// XML fields already collected.
			addResourceProperties(resource, fieldCollector, context, appId);
		} catch (Exception e) {
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		}
	}
}
