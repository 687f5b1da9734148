/*
 * Builds the indexing settings of one storage area from its description document. These settings
 * are the index and system-index scope bits (1 = text, 2 = rdf), the history mode and the
 * frontside URL. The reading constructor chooses a parser from the content type and passes the
 * parsed model to initialize. Plain XML that yields no usable storage-area resource falls back to
 * a SAX scan for a frontsideURL element. The flags field records which settings the description
 * set explicitly, so the first add replaces the default scope of 3 instead of OR-ing onto it.
 * validateIndexers runs initialize on a throwaway instance to check that the system scope bits are
 * a subset of the index scope bits.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class StorageAreaDescription {

	// //////////////////////////////////////////////////////
	// Class Context
	// //////////////////////////////////////////////////////

	public static interface Context {

		/**
		 * Source of XMLReaders; every reader borrowed in this class is handed back through
		 * returnReader inside a finally block.
		 */
		PooledXmlReader getReaderPool();

		String completeStorageURI(String storageRelativeURI);

		String completeStorageJPI(String storageRelativeURI);
	}

	/**
	 * SAX handler that collects the text of every element whose local name is frontsideURL and
	 * passes it to the enclosing instance's setFrontsideURL. When there are several such elements,
	 * the last well-formed one wins. A malformed value leaves the earlier value in place.
	 */
	class FrontsideURLExtractor extends DefaultHandler {

		private StringBuilder buffer;

		@Override
		public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
			// The buffer is non-null only between the start and end of a frontsideURL element, so
			// text outside it is dropped; a parser may deliver one value in several chunks, hence
			// the append.
			if (buffer != null) {
				buffer.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
            if ("frontsideURL".equals(localName)) {
				try {
					setFrontsideURL(buffer.toString());
				} catch (URISyntaxException e) {
					// Bad format, ignore
				}
				// Clearing the buffer stops text that follows the element from being collected.
				buffer = null;
			}
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            if ("frontsideURL".equals(localName)) {
				// A fresh buffer per element keeps text from an earlier frontsideURL out of this
				// one.
				buffer = new StringBuilder(10);
			}
		}
	}

	// //////////////////////////////////////////////////////
	// Class StorageAreaDescription
	// //////////////////////////////////////////////////////

	// scope bits: 1 = text, 2 = rdf
	private int indexScope;

	/**
	 * Same bit layout as indexScope; when the description never sets it, initialize copies
	 * indexScope into it.
	 */
	private int systemIndexScope;

	private static final String ALL = "all";

	private static final String RDF = "rdf";

	private static final String TEXT = "text";

    private static final String NONE = "none";
    
    private static final String SINGLE = "single";
    
    /**
     * Stays null unless the description gives the history-mode predicate the value "single" or
     * "none".
     */
    private String historyMode;
    
	private String frontsideURL;

	/**
	 * Bit set of the F_* constants, marking the settings the description has set explicitly.
	 */
	private int flags;

	private static final int F_FRONTSIDE_URL_SET = 1;

	private static final int F_INDEX_SCOPE_SET = 2;

	private static final int F_HISTORY_MODE_SET = 4;
	
	private static final int F_SYSTEM_INDEX_SET = 8;

	public StorageAreaDescription() {
		// No futher initialization needed
	}

	/**
	 * Uses the JPI form of the storage area location as the default frontside URL.
	 */
	public StorageAreaDescription(InputStream input, String contentType, String encoding,
			String storageRelativeStorageAreaURI, Context context) throws IOException {
		this(input, contentType, encoding, storageRelativeStorageAreaURI, context, true);
	}

	/**
	 * The input must support mark/reset for the XML fallback to run. A content type matching none
	 * of the branches leaves both scopes at 3 and the frontside URL at its context-derived
	 * default.
	 */
	public StorageAreaDescription(InputStream input, String contentType, String encoding,
			String storageRelativeStorageAreaURI,
			Context context, boolean fronsideURLasJPI) throws IOException {

		// text and rdf by default
		indexScope = 3;
		systemIndexScope = 3;

		// Extract storage area URI
		// - case XML: frontsideURL element is taken if present, otherwise
		// storage area URI is
		// - case RDF/N3 and TURTLE: storage area URI read from file is taken
		//
		if (fronsideURLasJPI)
			frontsideURL = context.completeStorageJPI(storageRelativeStorageAreaURI);
		else
			frontsideURL = context.completeStorageURI(storageRelativeStorageAreaURI);
		// The URI form is always the parse base, whichever form was chosen for the default
		// frontside URL.
		String defaultSubject = context.completeStorageURI(storageRelativeStorageAreaURI);

		Model model;

		if (ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_RDF_XML)
				|| ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_XML)) {
			try {
				// try to use RDF first, keeping all of the input open to read it again as plain XML
				input.mark(Integer.MAX_VALUE);
				XMLReader reader = context.getReaderPool().getReader();
				try {
					model = RDFUtil.readRDFXml(CloseShieldInputStream.wrap(input), defaultSubject, encoding, reader);
				} finally {
					context.getReaderPool().returnReader(reader);
				}
				try {
					// initialize returns false when there is not exactly one storage-area root, or
					// when a frontside URL literal is malformed. Any scope or history settings it
					// applied before that still stand, and the XML scan can then replace the
					// frontside URL.
					if (!initialize(model))
						extractFrontsideURLFromXML(input, encoding, context);
				} finally {
					model.close();
				}
			} catch (Exception e) {
				// otherwise use a simple search
				extractFrontsideURLFromXML(input, encoding, context);
			}
		} else if (ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_NTRIPLES)) {
			// N-Triples and Turtle get no fallback, and the result of initialize is ignored.
			model = RDFUtil.readNTriples(input, defaultSubject, encoding);
			try {
				initialize(model);
			} finally {
				model.close();
			}
		} else if (ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_TURTLE)
                || ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_TEXT_TURTLE)) {
			model = RDFUtil.readTurtle(input, defaultSubject, encoding);
			try {
				initialize(model);
			} finally {
				model.close();
			}
		}
	}

	/**
	 * Example: with the default of 3, a first call with 2 clears the default and leaves 2; a later
	 * call with 1 gives 3.
	 */
	protected void addSystemIndexScope(int scope) {
		
		if ((flags & F_SYSTEM_INDEX_SET) == 0) {
			flags |= F_SYSTEM_INDEX_SET;
			systemIndexScope = 0;
		}
		systemIndexScope |= scope;
	}

	/**
	 * Setting the flag here stops a later add from clearing again, so "none" followed by "rdf"
	 * ends at 2.
	 */
	protected void clearSystemIndexScope() {
	
		flags |= F_SYSTEM_INDEX_SET;
		systemIndexScope = 0;
		
	}
	/**
	 * Same replace-then-accumulate rule as addSystemIndexScope, applied to indexScope.
	 */
	protected void addIndexScope(int scope) {
		if ((flags & F_INDEX_SCOPE_SET) == 0) {
			flags |= F_INDEX_SCOPE_SET;
			indexScope = 0;
		}
		indexScope |= scope;
	}

	protected void clearIndexScope() {
		flags |= F_INDEX_SCOPE_SET;
		indexScope = 0;
	}

	/**
	 * Without mark support this does nothing and the frontside URL keeps its default. reset
	 * rewinds to the mark set in the constructor. With a null encoding, the parser works out the
	 * encoding from the bytes. A parse error is swallowed, but a frontsideURL seen before the
	 * error stays applied.
	 */
	private void extractFrontsideURLFromXML(InputStream input, String encoding, Context context) throws IOException {
		// try to find a frontsideURL element in plain XML

		if (input.markSupported()) {
			input.reset();
			XMLReader reader = null;
			try {
				reader = context.getReaderPool().getReader();
				FrontsideURLExtractor handler = new FrontsideURLExtractor();
				reader.setContentHandler(handler);
				reader.parse(encoding == null ? new InputSource(input) : new InputSource(new InputStreamReader(input, encoding)));
			} catch (Exception e) {
				// do nothing
			} finally {
				if (reader != null)
					context.getReaderPool().returnReader(reader);
			}
		}
	}

	public String getFrontsideURL() {
		return frontsideURL;
	}

    public String getHistoryMode() {
    	return historyMode;
    }

	public int getIndexScope() {
		return indexScope;
	}

	public int getSystemIndexScope() {
		return systemIndexScope;
	}
	// Return true if no indexing Error are encountered
	
	private boolean initialize(Model model) {
		Resource rootSubject;

		// Find the root "Storage Area" resource

		ResIterator iterator = model.listResourcesWithProperty(model.createProperty(JFSConstants.RDF_TYPE),
				model.createResource(JFSConstants.JAZZ_STORAGE_AREA_UPPERCASE));
		try {
			if (!iterator.hasNext()) {
				return false;
			}

			// problem if there are more than one root
			rootSubject = iterator.next();
			// A second root makes the description ambiguous, so nothing is taken from it.
			if (iterator.hasNext()) {
				return false;
			}
		} finally {
			iterator.close();
		}

		// Be sure there is no statement other description of the Storage Area
		if (!RDFUtil.hasOnlyOneMatchingStatement(model, rootSubject, model.createProperty(JFSConstants.RDF_TYPE),
		        model.createResource(JFSConstants.JAZZ_STORAGE_AREA_UPPERCASE)))
			return false;

		// Extract indexer and frontside URL

		StmtIterator statements = model.listStatements(rootSubject, null, (RDFNode) null);
		// Only a frontside URL literal that fails URI parsing sets this; it does not stop the
		// remaining statements from being applied.
		boolean foundError = false;

		try {
			while (statements.hasNext()) {
				Statement statement = statements.next();
				String predicate = statement.getPredicate().toString();
				RDFNode object = statement.getObject();
				if (JFSConstants.JAZZ_INDEXER.equals(predicate)) {

					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							String scopeString = literal.getString();
							// A string other than the four known values leaves the scope
							// unchanged.
							if (NONE.equals(scopeString)) {
								clearIndexScope();
							} else if (RDF.equals(scopeString)) {
								addIndexScope(2);
							} else if (TEXT.equals(scopeString)) {
								addIndexScope(1);
							} else if (ALL.equals(scopeString)) {
								addIndexScope(3);
							}
						}
					}
				} else if (JFSConstants.JAZZ_SYSTEM_INDEXER.equals(predicate)) {

					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							String scopeString = literal.getString();
							if (NONE.equals(scopeString)) {
								clearSystemIndexScope();
							} else if (RDF.equals(scopeString)) {
								addSystemIndexScope(2);
							} else if (TEXT.equals(scopeString)) {
								addSystemIndexScope(1);
							} else if (ALL.equals(scopeString)) {
								addSystemIndexScope(3);
							}
						}
					}
				} else if (JFSConstants.JAZZ_FRONTSIDE_URL.equals(predicate)) {
					if (object.isLiteral()) {

						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							String frontSideString = literal.getString();
							if (frontSideString != null) {
								try {
									setFrontsideURL(frontSideString);
								} catch (URISyntaxException e) {
									foundError = true;
								}
							}
						}
					}
				} else if (JFSConstants.JAZZ_HISTORY_MODE.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							String policyString = literal.getString();
							// Any other value leaves historyMode and its flag unchanged.
							if (SINGLE.equals(policyString)) {
								flags |= F_HISTORY_MODE_SET;
								historyMode = SINGLE;
							} else if (NONE.equals(policyString)) {
								flags |= F_HISTORY_MODE_SET;
								historyMode = NONE;
							} 
						}
					}
				}
			}
		} finally {
			statements.close();
		}

		// if no system indexer is specified, use indexScope
		if((flags & F_SYSTEM_INDEX_SET) == 0){
			systemIndexScope = indexScope;
		}
		
		return !foundError;
	}

	protected void setFrontsideURL(String frontsideURLString) throws URISyntaxException {
		if (frontsideURLString.endsWith("/")) {
			// Oops a trailing slash, remove it
			frontsideURLString = frontsideURLString.substring(0, frontsideURLString.length() - 1);
		}

		frontsideURL = new URI(frontsideURLString).toString();
		flags |= F_FRONTSIDE_URL_SET;
	}

	/**
	 * Reports only the frontside URL and the index scope, listing text before rdf. A scope of 3
	 * gives "StorageArea[frontsideURL={u}][indexers={text,rdf}]" and a scope of 0 gives
	 * "indexers={}".
	 */
	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder(50);
		buffer.append("StorageArea");
		if (frontsideURL == null) {
			buffer.append("[frontsideURL={}]");
		} else {
			buffer.append("[frontsideURL={" + frontsideURL + "}]");
		}

		// Add indexScope
		buffer.append("[indexers={");
		int count = 0;
		if ((indexScope & 1) != 0) {
			if (count++ > 0) {
				buffer.append(',');
			}
			buffer.append(TEXT);
		}

		if ((indexScope & 2) != 0) {
			if (count++ > 0) {
				buffer.append(',');
			}
			buffer.append(RDF);
		}
		buffer.append("}]");
		return buffer.toString();
	}
	
	/*
	 * static helper method for validation of storage area:
	 * creates a temporary description and runs initialize on the model;
	 * the system indexers must not exceed the indexers
	 */
	public static boolean validateIndexers(Model model) {
	
		StorageAreaDescription tempDesc = new StorageAreaDescription();
		// text and rdf by default, as for a storage area read from its content
		tempDesc.indexScope = 3;
		tempDesc.initialize(model);
		// Example: indexer "rdf" with systemIndexer "all" gives 2 and 3; system bit 1 is missing
		// from the index scope, so the text check below returns false.
		if(tempDesc.getIndexScope()==0 && tempDesc.getSystemIndexScope() != 0) {
			return false;
	    }
		if((tempDesc.getIndexScope() & 2) == 0){
			if( (tempDesc.getSystemIndexScope() & 2) != 0) {
				return false;
			}
		}
	
		if((tempDesc.getIndexScope() & 1) == 0) {
			if( (tempDesc.getSystemIndexScope() & 1) != 0) {
				return false;
			}
		}
		return true;
	}
}
