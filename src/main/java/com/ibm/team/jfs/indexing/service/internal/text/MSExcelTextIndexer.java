/*
 * Indexes spreadsheet content with Apache POI: ExtractorFactory picks an extractor for the stream,
 * and its whole text becomes the content field, followed by the system fields from
 * addResourceProperties. Resources with a size of 30000000 or more get no fields at all, and the
 * stream is closed once the text is read.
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

public class MSExcelTextIndexer
    extends AbstractTextIndexer
{
    @Override
    public void collectFields(IResource resource, int flags, IndexingContext indexingContext, IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int liveIndex, String appId, boolean isPrivate) {
        // A null content stream adds no fields, not even the system fields.
        InputStream is = indexingContext.contentAsInputStream(resource);
        if (is == null)
           return;
        // At or above this size both the content and the system fields are skipped.
        if (resource.size() < 30000000L)
        {
           try {
              POITextExtractor extractor = ExtractorFactory.createExtractor(is);
              // The whole extracted text is held in memory as a String, so the source stream is no
              // longer needed once getText returns.
              StringReader stringReader = new StringReader(extractor.getText());
              BufferedReader reader = new BufferedReader(stringReader);
              fieldCollector.addContentField(reader);
              // Do not close the reader...
           }
           catch (Exception e) {
              problemHandler.handleConfigError(this, e);
              logException(resource, e);
           }
           try {
              addResourceProperties(resource, fieldCollector, indexingContext, appId);
           }
           catch (Exception e) {
              problemHandler.handleConfigError(this, e);
              logException(resource, e);
           }
        }
        // Closed in both branches, because the content field reads only the in-memory text.
        close(is);
    }

}
