/*
 * A SAX handler that removes history index entries while a baseline document is parsed. For each
 * dc:references element that has an rdf:resource value, it asks the agent to delete the matching
 * baseline index entry. A failed deletion is logged and parsing goes on.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeleteBaselineHandler extends DefaultHandler {
    HistoryAgent indexAgent;

    IndexingContext context;

    /**
     * Length of the repository JPI string. It is passed unchanged to the agent's
     * deleteBaselineIndex.
     */
    int repoLocationLength;

    Task task;

    /**
     * Counts only deletions that succeeded; the caller reads it once parsing has finished.
     */
    int total = 0;

    public DeleteBaselineHandler(HistoryAgent indexAgent, IndexingContext context, int repoLocationLength, Task task) {
        this.indexAgent = indexAgent;
        this.context = context;
        this.repoLocationLength = repoLocationLength;
        this.task = task;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // The match is on the qualified name, so the element must use the dc prefix to be handled.
        if ("dc:references".equals(name)) {
            String revisionSpecificFullJPI = HistoricalIndexHandler.getReferenceValue(attributes);
            if (revisionSpecificFullJPI != null) {
                try {
                    indexAgent.deleteBaselineIndex(revisionSpecificFullJPI, context, repoLocationLength, task);
                    ++total;
                } catch (TeamRepositoryException e) {
                    context.getLog().error(
                            NLS.bind(Messages.getServerString("DeleteTextBaselineHandler.ErrorDeletingBaselineIndex"), revisionSpecificFullJPI), e);
                }
            }
        }
    }
}
