/*
 * Reads an RDF/XML description of an indexing feed and keeps three of its values: the referenced
 * URL, the title and the format. The stream constructor borrows an XMLReader from the context's
 * reader pool and parses the stream into a Jena model. It then hands the model to initialize,
 * which checks that the root subject is typed as an indexing feed and copies the matching
 * statement objects into the fields. Any value that is absent or of the wrong node kind stays
 * null, and toString leaves it out.
 */
package com.ibm.team.jfs.indexing.service.internal.pulling;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.resource.service.internal.util.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IndexingFeedDescription {

	private IndexingContext context;

	/**
	 * URL for a resource providing a feed.
	 */
	private String url;

	/**
	 * String providing title of information returned in feed.
	 */
	private String title;

	/**
	 * String providing format of information returned in feed.
	 */
	private String format;

	/**
	 * Serves both as the URI of the root subject and as the rdf:type value that subject must
	 * carry.
	 */
	private final static String JAZZ_INDEXING_FEED = Properties.NAMESPACE_JFS.namespacedName("IndexingFeed"); //$NON-NLS-1$

	private final static String RDF_TYPE = Properties.NAMESPACE_RDF.namespacedName("type"); //$NON-NLS-1$

	private final static String DC_TITLE = Properties.NAMESPACE_DC.namespacedName("title"); //$NON-NLS-1$

	private final static String DC_FORMAT = Properties.NAMESPACE_DC.namespacedName("format"); //$NON-NLS-1$

	private final static String DC_REFERENCES = Properties.NAMESPACE_DC.namespacedName("references"); //$NON-NLS-1$

	public IndexingFeedDescription(IndexingContext context) {
		this.context = context;
	}

	public IndexingFeedDescription(InputStream in, String baseURI, IndexingContext context) throws SAXException, ParserConfigurationException, IOException {
		this(context);
		// The reader is returned in a finally block, so a parse failure still gives it back to the
		// pool.
		XMLReader reader = context.getReaderPool().getReader();
		Model model;
		try {
			model = RDFUtil.readRDFXml(in, JAZZ_INDEXING_FEED, baseURI, reader);
		} finally {
			this.context.getReaderPool().returnReader(reader);
		}
		// The model is closed even when initialize throws IllegalArgumentException for a request
		// that is not an indexing feed.
		try {
			initialize(model, JAZZ_INDEXING_FEED);
		} finally {
			model.close();
		}
	}

	public void render(PrintStream printStream) {
	}

	private void initialize(Model model, String rootSubjectURI) {
		Resource rootSubject = model.createResource(rootSubjectURI);
		// The check is delegated to RDFUtil.hasOnlyOneMatchingStatement, and a false result
		// rejects the whole description.
		if (!RDFUtil.hasOnlyOneMatchingStatement(model, rootSubject, model.createProperty(RDF_TYPE), model.createResource(JAZZ_INDEXING_FEED)))
			throw new IllegalArgumentException(Messages.getClientString("ReindexRequest.InvalidReindexRequest")); //$NON-NLS-1$

		// Null predicate and object act as wildcards in Jena, so every statement about the root
		// subject is visited.
		StmtIterator statements = model.listStatements(rootSubject, null, (RDFNode) null);
		while (statements.hasNext()) {
			Statement statement = statements.next();
			String predicate = statement.getPredicate().toString();
			RDFNode object = statement.getObject();
			// If a predicate occurs more than once, the statement iterated last overwrites the
			// field.
			if (DC_REFERENCES.equals(predicate)) {
				if (object.isResource()) {
					Resource uri = (Resource) object;
					this.url = uri.getURI();
				}
			} else if (DC_TITLE.equals(predicate)) {
				if (object.isLiteral()) {
					Literal literal = (Literal) object;
					// Only literals that RDFUtil accepts as string literals set the title; others
					// are skipped silently.
					if (RDFUtil.isStringLiteral(literal))
						this.title = literal.getString();
				}
			} else if (DC_FORMAT.equals(predicate)) {
				if (object.isLiteral()) {
					Literal literal = (Literal) object;
					if (RDFUtil.isStringLiteral(literal))
						this.format = literal.getString();
				}
			}
		}
	}

	/**
	 * Print out this object including it's information as a String.
	 */
	@Override
	public String toString() {
		// For example, a title of "T" with no format or url gives "IndexingFeed[title={T}]".
		final StringBuilder buffer = new StringBuilder(50);
		buffer.append("IndexingFeed"); //$NON-NLS-1$
		if (title != null)
			buffer.append("[title={" + title + "}]"); //$NON-NLS-1$ //$NON-NLS-2$
		if (format != null)
			buffer.append("[format={" + format + "}]"); //$NON-NLS-1$ //$NON-NLS-2$
		if (url != null)
			buffer.append("[url={" + url + "}]"); //$NON-NLS-1$ //$NON-NLS-2$
		return buffer.toString();
	}
}
