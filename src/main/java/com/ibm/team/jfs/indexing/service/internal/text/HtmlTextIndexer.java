/*
 * Indexes HTML content as plain text. The resource's bytes are decoded with the resource's
 * declared character encoding and wrapped in a FilterReader that drops markup between '<' and '>'
 * and collapses runs of white space to one blank. The filtering reader goes unread into the
 * FieldCollector as the content field, so the text is extracted only when the document is
 * consumed, and the system fields from addResourceProperties are added in the same call.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class HtmlTextIndexer
    extends AbstractTextIndexer
{
    /**
     * Reader that strips tags and white space while reading. Tag and white-space state is kept in
     * fields, so a tag or blank run that spans two read calls is still handled.
     */
    class HtmlTextExtractor extends FilterReader
    {
        public HtmlTextExtractor(Reader in)
        {
            super(in);
        }

        @Override
        public int read(char[] cbuf, int off, int len)
            throws IOException
        {
            // Raw characters go into this scratch buffer at the same offset as the caller's
            // buffer. Output is never longer than input, so the filtered characters fit in cbuf.
            char cb [] = new char[cbuf.length];
            int nbread;
            int nbwrite = 0;
            // strip tags and collapse white space; a chunk that lies all in tags is followed by the next
            while (nbwrite == 0 && (nbread = super.read(cb, off, len)) > 0)
            for (int i=0;i<nbread;i++) {
                // For example "<p>Hi  there</p>" yields " Hi there ": each tag's '>' becomes a
                // blank, and the double space collapses to one.
                c = cb[off + i];
                switch(c) {
                case '<' :
                    {
                        inTag = true;
                        break;
                    }
                // Ending a tag counts as white space, so words on either side of a tag stay
                // separated.
                case '>' :
                    {
                        inTag = false;
                        // fall through, the closing bracket is written as a blank
                    }
                case '\n' :
                case '\r' :
                case ' ' :
                case '\t' :
                    {
                        // convert all white space to blank
                        c = ' ';
                        // oldc holds the last character written, so a blank following a written
                        // blank is skipped; a blank right at the start of the stream is still
                        // written, because oldc begins as 'X'.
                        if (oldc == ' ')
                            readonly = true;
                    }
                default :
                    {
                        // Characters inside a tag are never written, and readonly applies to only
                        // the one character that set it.
                        if (!inTag && !readonly) {
                            cbuf[off + nbwrite] = c;
                            nbwrite++;
                            oldc = c;
                        }
                        readonly = false;
                        break;
                    }
                }
            }
            // If the underlying reader ended without producing any visible character, end of
            // stream is reported.
            if (nbwrite == 0)
                return -1;
            return nbwrite;
        }
        
        /**
         * Besides resetting the underlying reader, clears the tag and blank-run state so filtering
         * restarts as from the beginning.
         */
        @Override
        public void reset()
            throws IOException
        {
            super.reset();
            inTag = false;
            readonly    = false;
            oldc = 'X';
        
        }
        
        /**
         * Initial values here must match those restored by reset.
         */
        boolean inTag = false;
        boolean readonly    = false;
        char c;
        char oldc = 'X';
    }

    /**
     * Adds the filtered content field and then the system fields. A null content stream adds
     * nothing at all, while a failure in one step is reported and logged without stopping the
     * other.
     */
    @Override
    public void collectFields(IResource resource, int flags, IndexingContext indexingContext, IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int liveIndex, String appId, boolean isPrivate) {
        InputStream is = null;
        try {
        	is = indexingContext.contentAsInputStream(resource);
            if (is == null)
               return;
            // Uses the resource's own character encoding. An unsupported or missing encoding ends
            // up in the catch block below, which closes the stream.
            InputStreamReader isr = new InputStreamReader(is, resource.getContent().getCharacterEncoding());
            BufferedReader buffered = new BufferedReader(isr);
            Reader convert = new HtmlTextExtractor(buffered);
            // The stream stays open because this reader is read later;
            // FieldCollector.closeAllFieldReaders closes it.
            fieldCollector.addContentField(convert);
            // do not close the stream...
        }
        catch (Exception e) {
           // Only on failure is the stream closed here, since no field then holds a reader on it.
           problemHandler.handleConfigError(this, e);
           logException(resource, e);
           close(is);
        }
        // Runs even when the content step failed, so the resource is still indexed by its system
        // fields.
        try {
           addResourceProperties(resource, fieldCollector, indexingContext, appId);
        }
        catch (Exception e) {
           problemHandler.handleConfigError(this, e);
           logException(resource, e);
        }
    }
}
