/*
 * Base for Lucene search results that are read back a page at a time and written as Atom entries.
 * Subclasses supply length, iterator(position) and writePage. The nested iterator stops at the end
 * of the results or after one page, counted from its starting position. write streams hits as
 * entries carrying a score and optional error elements, and skips any hit whose resource the
 * search context cannot resolve. Page sizes are capped at 512, and close also closes the index
 * searcher when one is held.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.jfs.cache.service.IFetchableQueryResults;
import com.ibm.team.jfs.cache.service.internal.AbstractQueryResults;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.Atom;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.lucene.search.IndexSearcher;

@SuppressWarnings("restriction")
public abstract class AbstractLuceneQueryResults extends AbstractQueryResults implements IFetchableQueryResults<ILuceneQueryPage> {
    /**
     * Page-bounded iterator over hits. Subclasses advance current in next(), and start remembers
     * where the page began.
     */
    abstract class AbstractLuceneQueryResultsIterator implements Iterator<LuceneHit> {
        protected int current = 0;
        private int start = 0;

        public AbstractLuceneQueryResultsIterator(int current) {
            this.current = current;
            start = current;
        }

        /**
         * A page size of -1 means no bound. For example, starting at 20 with a page size of 10,
         * iteration ends when current reaches 30.
         */
        private boolean atMax() {
            int maxLength = getPageSize();

            if ( maxLength == -1) {
                return false;
            } else if (current - start == maxLength) {
                return true;
            }
            return false;
        }

        public boolean hasNext() {
            if (current < length() && !atMax()) {
                return true;
            }
            return false;
        }

        public abstract LuceneHit next();

        public void remove() {
            throw new IllegalStateException(
                    "May not remove a hit from the Lucene results collection."); //$NON-NLS-1$
        }
    }

    protected IndexSearcher searcher = null;

    public AbstractLuceneQueryResults(IndexSearcher searcher, String queryStr) {
        // A null query string is reported under the fixed name "Lucene search".
        super(512, queryStr == null ? "Lucene search" : queryStr);
        this.searcher = searcher;
    }

    public void close() {
        super.close();
        try {
            if (searcher != null) { // none for results read back from the cache
                searcher.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public LuceneQueryPage fetchPage(int page) throws TeamRepositoryException {
        // Converts a page number to a hit offset. For example, page 2 with a page size of 25
        // starts at hit 50.
        return new LuceneQueryPage(this, page * getPageSize());
    }

    public String getProviderName() {
        return getClass().getSimpleName();
    }

    public Iterator<?> iterator() {
        return iterator(0);
    }

    public abstract Iterator<LuceneHit> iterator(int position);

    public abstract int length();

    @Override
    public void setPageSize(int pageSize) {
        // Caps the page size, so a request for 1000 becomes 512.
        super.setPageSize(pageSize > 512 ? 512 : pageSize);
    }

    /**
     * A null hit ends the output early. Each hit id is the results' uuid() followed by a running
     * count, and the count advances even when the next method writes nothing for an unresolved
     * resource.
     */
    public void write(Iterator<LuceneHit> results, OutputStream os, ISearchContext context)
            throws IOException, TeamRepositoryException {
        int count = 0;
        while (results.hasNext()) {
            LuceneHit hit = results.next();
            if (hit == null) {
                break;
            }
            String resourceUri = hit.getResourceUri();
            String frontSideUri = hit.getFrontSideUri();
            float score = hit.getScore();
            String configError = hit.getConfigError();
            String syntaxError = hit.getSyntaxError();
            write(os, resourceUri, "" + uuid() + count, frontSideUri, score, configError, syntaxError, context); //$NON-NLS-1$
            count++;
        }
    }

    public void write(OutputStream os, ISearchContext context) throws IOException,
            TeamRepositoryException {
        write(iterator(0), os, context);
    }

    public void write(OutputStream os, String resourceUri, String hitId, String frontSideUri,
            float score, String configError, String syntaxError, ISearchContext context)
            throws IOException, TeamRepositoryException {

        // A hit whose resource cannot be resolved produces no bytes at all.
        IResource resource = context.getResource(resourceUri);
        if (resource != null) {
            IRepositoryItemService itemService = context.getItemService();
            IContributorService contributorService = context.getContributorService();

            Atom.entryHeader(os, itemService, contributorService, resource, hitId, frontSideUri,
                    frontSideUri);
            String scoreInfo =
                    "    <jfs:score xmlns:jfs=\"http://jazz.net/xmlns/v0.6\">" + score
                            + "</jfs:score>\n"; //$NON-NLS-1$ //$NON-NLS-2$
            os.write(Atom.bytes(scoreInfo));
            if (configError != null) {
                // Error texts are escaped with XmlUtil.xmlSafe before being embedded. The score
                // needs no escaping because it is a float.
                String configErrorInfo =
                        "    <jfs:configError xmlns:jfs=\"http://jazz.net/xmlns/v0.6\">" + //$NON-NLS-1$
                                XmlUtil.xmlSafe(configError) + "</jfs:configError>\n"; //$NON-NLS-1$
                os.write(Atom.bytes(configErrorInfo));
            }
            if (syntaxError != null) {
                String syntaxErrorInfo =
                        "    <jfs:syntaxError xmlns:jfs=\"http://jazz.net/xmlns/v0.6\">" + //$NON-NLS-1$
                                XmlUtil.xmlSafe(syntaxError) + "</jfs:syntaxError>\n"; //$NON-NLS-1$
                os.write(Atom.bytes(syntaxErrorInfo));
            }
            Atom.writeContentLink(os, resource.getContentType(), frontSideUri);
            Atom.entryFooter(os);
        }
    }

    public abstract void writePage(int page, OutputStream os) throws IOException;
}
