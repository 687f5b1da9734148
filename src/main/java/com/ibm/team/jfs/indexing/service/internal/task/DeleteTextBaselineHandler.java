/*
 * A SAX handler that deletes baseline text indexes while a document is parsed. For each
 * dc:references element it reads a revision-specific URI through
 * HistoricalIndexHandler.getReferenceValue and passes it to the TextHistoryAgent's
 * deleteBaselineIndex. The agent receives the context, the repository location length and the task
 * along with the URI.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeleteTextBaselineHandler extends DefaultHandler {

    TextHistoryAgent indexAgent;
    String baselineResourceURI;
    IndexingContext context;
    int repoLocationLength;
    Task task;

    /**
     * Counts only deletions that returned without throwing.
     */
    int total = 0;

    public DeleteTextBaselineHandler(TextHistoryAgent indexAgent, String baselineResourceURI, IndexingContext context,
	    int repoLocationLength, Task task) {
	this.indexAgent = indexAgent;
	this.baselineResourceURI = baselineResourceURI;
	this.context = context;
	this.repoLocationLength = repoLocationLength;
	this.task = task;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
	super.startElement(uri, localName, name, attributes);

	// The qualified name is compared, so a match needs the element to be written with the dc
	// prefix.
	if ("dc:references".equals(name)) {
	    String revisionSpecificFullURI = HistoricalIndexHandler.getReferenceValue(attributes);
	    if (revisionSpecificFullURI != null) {
		try {
		    indexAgent.deleteBaselineIndex(revisionSpecificFullURI, context,
			    repoLocationLength, task);
		    total++;
		}

		catch (TeamRepositoryException e) {
		    // The exception is logged per element, so one failed deletion does not stop the parse
		    // or the later deletions.
		    context.getLog().error(
			    NLS.bind(Messages
				    .getServerString("DeleteTextBaselineHandler.ErrorDeletingBaselineIndex"), //$NON-NLS-1$
					    revisionSpecificFullURI), e);
		}
	    }
	}
    }
}
