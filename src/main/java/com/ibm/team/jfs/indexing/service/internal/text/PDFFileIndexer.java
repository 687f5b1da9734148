/*
 * Indexes a PDF by parsing it with PDFBox and stripping text five pages at a time, adding each
 * batch as a separate content field. When no pages are reported, it makes a whole-document pass
 * instead. Both document objects are closed in the finally block, and errors go to the problem
 * handler. Resource properties are then added for any file under the size limit.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class PDFFileIndexer extends AbstractTextIndexer {

	public void collectFields(IResource resource, int flags, IndexingContext context,
			IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int liveIndex, final String appId, boolean isPrivate) {
		
		InputStream content = context.contentAsInputStream(resource);
		if (content == null)
			return;
		
		// we do not want to ingest PDF files of 30000000 bytes or more
		if (resource.size() < 30000000L) {
			PDDocument pdDoc = null;
			COSDocument cosDoc = null;
			try {
				// must break up the stripping per page into batches of 5
				
				PDFParser parser = new PDFParser(content);
				PDFTextStripper pdfStripper = null;
				String parsedText = null;
				parser.parse();
				cosDoc = parser.getDocument();
				pdfStripper = new PDFTextStripper();
				pdDoc = new PDDocument(cosDoc);
				// Pages are 1-based and each batch spans i to i+4; with 12 pages the batches are
				// 1-5, 6-10 and 11-15.
				for (int i=1; i<=pdDoc.getNumberOfPages();i+=5)  {
					pdfStripper.setStartPage(i);
					pdfStripper.setEndPage(i+4);
					parsedText = pdfStripper.getText(pdDoc);

					StringReader stringReader = new StringReader(parsedText);
					BufferedReader reader = new BufferedReader(stringReader);
			    	fieldCollector.addContentField(reader);			
				}
				// if no pages are reported, try to extract the content of the whole document
				if (pdDoc.getNumberOfPages()==0) {
					parsedText = pdfStripper.getText(pdDoc);
					if (parsedText!=null && parsedText.length()>0) {
						StringReader stringReader = new StringReader(parsedText);
						BufferedReader reader = new BufferedReader(stringReader);
				    	fieldCollector.addContentField(reader);			
					}		
				}								

			} catch (Exception e) {
				problemHandler.handleConfigError(this, e);
				logException(resource, e);
			} catch (NoClassDefFoundError e) {
				problemHandler.handleConfigError(this, e);				
			} finally {
				// Each object is closed in its own try, so a failure closing one still lets the
				// other be closed.
				if (cosDoc != null)    {
					try {
						cosDoc.close();
					} catch (Exception e)  {
						problemHandler.handleConfigError(this, e);
						logException(resource, e);
					}
				}
				if (pdDoc != null)  {
					try {
						pdDoc.close();
					} catch (Exception e)  {
						problemHandler.handleConfigError(this,e);
						logException(resource, e);
					}
				}
			}
			try    {
				addResourceProperties(resource, fieldCollector, context, appId);
			} catch (Exception e) {
				problemHandler.handleConfigError(this, e);
				logException(resource, e);
			}
		}
		// This is reached for every non-null stream, including oversized files that were skipped.
		close(content);
	}

}
