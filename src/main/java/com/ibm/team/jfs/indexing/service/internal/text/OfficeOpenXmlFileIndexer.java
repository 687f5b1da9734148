/*
 * Indexes an Office Open XML package by walking its zip entries and passing each entry whose name
 * ends in document.xml to OfficeOpenXmlFileExtractor. That class parses the XML and feeds its
 * character data to the field collector. Resource properties are added afterwards even when the
 * archive cannot be read, unless no content stream is available.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class OfficeOpenXmlFileIndexer extends AbstractTextIndexer {

	/**
	 * A simple {@link BufferedInputStream} subclass that does not close the underlying {@link InputStream}.
	 * 
	 */
	public class UnclosedInputStream extends BufferedInputStream {
		public UnclosedInputStream(InputStream in) {
			super(in);
		}

		public UnclosedInputStream(InputStream in, int size) {
			super(in, size);
		}

		/**
		 * {@inheritDoc}
         * 
         * @see java.io.FilterInputStream#close()
		 */
		public void close() throws IOException {
			in = new InputStream() {
				// Closing only swaps the wrapped stream for this empty one. The zip stream
				// therefore stays open, and getNextEntry can advance after the parser closes its
				// input.
				public int read() throws IOException {
					return -1;
				}
			};
		}
	}
	
	/**
	 * There is one pool per indexer instance, reused for every matching entry.
	 */
	private PooledXmlReader pool = OfficeOpenXmlFileExtractor.createPooledXmlReader();
	
	public void collectFields(IResource resource, int flags, IndexingContext context,
			IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int liveIndex, final String appId, boolean isPrivate) {

		InputStream ooxf = null;
		try {
			ooxf = context.contentAsInputStream(resource);
			if (ooxf == null) {
				return;
			}

			// grab the necessary entries
			ZipInputStream zipis = new ZipInputStream(ooxf);
			for (ZipEntry zentry = zipis.getNextEntry(); zentry != null; zentry = zipis.getNextEntry()) {
				// Matching by suffix catches word/document.xml as well as any other entry ending
				// in that name, and each match is parsed separately.
				if (zentry.getName().endsWith("document.xml")) {
					parseOfficeOpenXml(zipis, resource, problemHandler,fieldCollector);
				}
			}
			
		} catch (Exception e) {
			// Any exception ends the entry walk, so later matching entries are not parsed.
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		} finally {
			close(ooxf);
		}
		try    {
			addResourceProperties(resource, fieldCollector, context, appId);
		} catch (Exception e) {
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		}
	}

	private void parseOfficeOpenXml(ZipInputStream is, IResource resource, IndexingProblemHandler problemHandler,FieldCollector fieldCollector) throws IOException, SAXException, ParserConfigurationException {

		// wrap the input stream so that the OfficeOpenXmlFileExtractor doesn't close it
		UnclosedInputStream uis = new UnclosedInputStream(is);
		

		// The raw length is passed on to createCachedContent for the buffer that holds the
		// extracted text.
		OfficeOpenXmlFileExtractor.extractFrom(uis, resource.getContent().getCharacterEncoding(),
				this, problemHandler, new IndexingErrorHandler(problemHandler),fieldCollector, pool, getService(ICachedContentService.class),  resource.getContent().getRawLength() );

	}

}
