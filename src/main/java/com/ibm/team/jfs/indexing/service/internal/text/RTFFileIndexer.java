/*
 * Converts an RTF resource to plain text with Swing's RTFEditorKit and adds it as the content
 * field, followed by the resource's system properties. A missing content stream means no fields at
 * all, and so does a size of 30,000,000 bytes or more. A failure in either step goes to the
 * problem handler and does not block the other step. The stream is closed at the end, whether or
 * not the resource was indexed.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

public class RTFFileIndexer extends AbstractTextIndexer {

	public RTFFileIndexer() {
		super();
	}
	@Override
	public void collectFields(IResource resource, int flags, IndexingContext context,
			IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int liveIndex, String appId, boolean isPrivate) {
		
		InputStream content = context.contentAsInputStream(resource);
		if (content == null) {
			return;
		}
		
		// Size limit in bytes: 29,999,999 is indexed and 30,000,000 is not.
		if (resource.size() < 30000000L) {
			// if file is too big (i.e. 30MB), we will not index.
			try {
				final RTFEditorKit rk = new RTFEditorKit();
				final DefaultStyledDocument sd = new DefaultStyledDocument();
				
				final InputStreamReader contentReader = new InputStreamReader(content, resource.getContent().getCharacterEncoding());
				rk.read(contentReader, sd, 0);

				// The whole document text is held in memory as one string before it is handed on.
				final StringReader stringReader = new StringReader(sd.getText(0, sd.getLength()));
				// make sure that the reader for the FieldCollector is buffered
				final BufferedReader reader = new BufferedReader(stringReader);
				
				fieldCollector.addContentField(reader);
			} catch (Exception e) {
				problemHandler.handleConfigError(this, e);
				logException(resource, e);
			}
			
			try {
				addResourceProperties(resource, fieldCollector, context, appId);
			} catch (Exception e) {
				problemHandler.handleConfigError(this, e);
				logException(resource, e);
			}
		}
		close(content);
	}
	
	
}
