/*
 * A SAX handler that builds history index entries while a baseline document is parsed. Each
 * dc:references element whose rdf:resource attribute is present causes one createBaselineIndex
 * call on the agent. Successes are counted in total, which the agent reads after the parse.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HistoricalIndexHandler extends DefaultHandler {
    HistoryAgent indexAgent;
    IndexingContext context;
    int repoLocationLength;
    Task task;
    int total = 0;
    
    /**
     * Local name of the rdf:resource attribute; it is also used by the other reference scanners in
     * this package.
     */
    static final String RDF_RESOURCE_NAME = "resource";

    public HistoricalIndexHandler(HistoryAgent indexAgent, IndexingContext context, int repoLocationLength, Task task) {
        this.indexAgent = indexAgent;
        this.context = context;
        this.repoLocationLength = repoLocationLength;
        this.task = task;
    }

    /*
     * Returns the value of the rdf:resource attribute, or null if there is none.
     */
    static String getReferenceValue(Attributes attributes) {
        // Returns the first attribute whose namespace URI is the RDF namespace and whose local
        // name is "resource". A prefixed name that is not in that namespace does not match.
        for (int i = 0; i < attributes.getLength(); ++i) {
            if (attributes.getURI(i).equals(RDF.getURI()) && attributes.getLocalName(i).equals(RDF_RESOURCE_NAME))
                return attributes.getValue(i);
        }
        return null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // The same rule is used by DeleteBaselineHandler and the counting handler, so creation,
        // deletion and counting all see the same set of references.
        if ("dc:references".equals(name)) {
            String revisionSpecificFullJPI = getReferenceValue(attributes);
            if (revisionSpecificFullJPI != null) {
                try {
                    indexAgent.createBaselineIndex(revisionSpecificFullJPI, context, repoLocationLength, task);
                    ++total;
                } catch (TeamRepositoryException e) {
                    context.getLog().error(
                            NLS.bind(Messages.getServerString("HistoricalIndexHandler.ErrorCreatingBaselineIndex"), revisionSpecificFullJPI), e);
                }
            }
        }
    }
}
