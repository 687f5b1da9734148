package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdfxml.xmlinput.SAX2Model;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.app.xml.util.EmptyEntityResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.jena.riot.RiotException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;

/**
 * Static helpers that parse N-Triples, Turtle and RDF/XML into fresh in-memory models. Every
 * returned model is non-null and must be closed by the caller.
 */
public class RDFUtil {

	/**
	 * An RDFReader emits a lot of spurious error messages. The log files should
	 * not contain these messages, so they are silently dropped.
	 */
	static class RDFDefaultErrorHandler implements RDFErrorHandler {
		public void error(Exception exception) {
			// nothing
		}

		public void fatalError(Exception exception) {
			// nothing
		}

		public void warning(Exception exception) {
			// nothing
		}
	}

	public static Literal createDateLiteral(Model index, java.sql.Date date) {
		String ft = DateFormatterUtil.formatTimeXSD(date);

		// The date is formatted as an XSD time string and typed as xsd:dateTime, so the lexical
		// form and the datatype agree.
		return index.createTypedLiteral(ft, XSD.dateTime.getURI());
	}

	/**
	 * Creates a new in-memory model. Remember to call close() on the returned
	 * model.
	 * 
	 * @return model
	 */
	public static Model createFreshModel() {
		return ModelFactory.createMemModelMaker().createFreshModel();
	}

	public static PooledXmlReader createReaderPool() {
		// Validation is requested on the factory but switched off again on each reader by the
		// validation feature below.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		return new PooledXmlReader(factory) {
			@Override
			protected XMLReader createNewReader() throws SAXException, ParserConfigurationException {

				XMLReader result = super.createNewReader();
				// The empty entity resolver and the disabled external entities keep parsing from
				// loading content outside the document.
				result.setEntityResolver(new EmptyEntityResolver());
				result.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				result.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				result.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
				result.setFeature("http://xml.org/sax/features/namespace-prefixes", false); //$NON-NLS-1$
				result.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false); //$NON-NLS-1$
				result.setFeature("http://xml.org/sax/features/validation", false); //$NON-NLS-1$
				// Not every parser knows this feature. The reader is still created and returned
				// when setting it fails.
				try {
					result.setFeature("http://xml.org/sax/features/xmlns-uris", true); //$NON-NLS-1$
				} catch (SAXNotRecognizedException e) {
					// parser does not know this feature, ignore
				}
				return result;
			}
		};
	}

	/**
	 * Does a model contain exactly one statement matching the specified
	 * subject, predicate, and object terms (either term can be a blank node or
	 * null)?
	 * 
	 * @param model
	 * @param s
	 * @param p
	 * @param o
	 * @return true if one matching statement
	 */
	public static boolean hasOnlyOneMatchingStatement(Model model, Resource s, Property p, RDFNode o) {
		StmtIterator iter = model.listStatements(s, p, o);
		// At most two statements are read, so the cost does not depend on how many statements
		// match.
		try {
			if (!iter.hasNext()) {
				return false;
			}

			iter.next();
			return !iter.hasNext();
		} finally {

			iter.close();
		}
	}

	/**
	 * @param label
	 * @return true if the literal has no datatype or is an xsd:string
	 */
	public static boolean isStringLiteral(Literal label) {
		String datatype = label.getDatatypeURI();
		// A null datatype, meaning a plain literal, also counts as a string.
		if (datatype != null && !XSD.xstring.getURI().equals(datatype))
			return false;
		return true;
	}

	/**
	 * Attempt to load an n-triples file as a statement model.
	 * 
	 * @param uri
	 *            null not allowed
	 * @param input
	 *            null yields an empty model
	 * @return non-null model of the file
	 * @exception IOException
	 *                file could not be loaded
	 */
	public static Model readNTriples(InputStream input, String uri, String encoding) throws IOException {
		return readNTriples(input, uri, encoding, new RDFDefaultErrorHandler());
	}

	/**
	 * Attempt to load an n-triples file as a statement model.
	 * 
	 * @param uri
	 *            null not allowed
	 * @param input
	 *            null yields an empty model
	 * @return non-null model of the file
	 * @exception IOException
	 *                file could not be loaded
	 */
	public static Model readNTriples(InputStream input, String uri, String encoding, RDFErrorHandler errorHandler)
			throws IOException {

		Model result = createFreshModel();
		// Null input yields an empty model, never null.
		if (input == null) {
			return result;
		}

		RDFReader rdf = result.getReader("N-TRIPLE"); //$NON-NLS-1$
		if (errorHandler != null) {
			rdf.setErrorHandler(errorHandler);
		}

		try {
		// With an encoding, the bytes are decoded by that charset. An unsupported name fails with
		// an IOException from the InputStreamReader constructor.
		if (encoding != null) {
			rdf.read(result, new InputStreamReader(input, encoding), uri);
		} else {
			rdf.read(result, input, uri);
		}
		} catch (RiotException e) {
			// this Jena's reader throws its errors instead of handing them to the error handler
			if (errorHandler == null)
				throw e;
			// With a handler set, the error is swallowed and the partly filled model is returned.
			// The default handler therefore turns a bad file into a partial or empty model.
			errorHandler.fatalError(e);
		}

		// We are using uri as the namespace of the resources being indexed, so
		// rewrite all resources named with the empty string as that resource.
		StmtIterator itr = result.listStatements(result.createResource(""), null, (RDFNode) null);
		try {
			Statement[] statements = itr.toList().toArray(new Statement[0]);
			for (Statement statement : statements) {
				statement.remove();
				result.add(result.createResource(uri), statement.getPredicate(), statement.getObject());
			}
		} finally {
			itr.close();
		}

		return result;
	}

	/**
	 * Attempt to load an RDF/XML file as an RDF model.
	 * 
	 * @param input
	 *            null yields an empty model
	 * @param uri
	 *            null not allowed
	 * @param reader
	 *            null not allowed
	 * @return non-null model of the file
	 * @exception IOException
	 *                file could not be loaded
	 * @exception SAXException
	 *                parse error
	 */
	public static Model readRDFXml(InputStream input, String uri, String encoding, XMLReader reader) throws IOException,
			SAXException {

		return readRDFXml(input, uri, encoding, reader, new RDFDefaultErrorHandler());
	}

	/**
	 * Attempt to load an RDF/XML file as an RDF model.
	 * 
	 * @param input
	 *            null yields an empty model
	 * @param uri
	 *            null not allowed
	 * @param reader
	 *            null not allowed
	 * @param errorHandler
	 *            RDFErrorHandler
	 * @return non-null model of the file
	 * @exception IOException
	 *                file could not be loaded
	 * @exception SAXException
	 *                parse error
	 */
	public static Model readRDFXml(InputStream input, String uri, String encoding, XMLReader reader,
			RDFErrorHandler errorHandler) throws IOException, SAXException {
		if (input == null) {
			// Null input yields an empty model without touching the reader.
			return createFreshModel();
		}
		InputSource source = new InputSource(input);

		return readRDFXml(source, uri, encoding, reader, errorHandler);

	}

	/**
	 * Attempt to load an RDF/XML file as an RDF model.
	 * 
	 * @param inputStream
	 *            null yields an empty model
	 * @param uri
	 *            null not allowed
	 * @param reader
	 *            null not allowed
	 * @return non-null model of the file
	 * @exception IOException
	 *                file could not be loaded
	 * @exception SAXException
	 *                parse error
	 */
	public static Model readRDFXml(Reader inputStream, String uri, String encoding, XMLReader reader)
			throws IOException, SAXException {

		return readRDFXml(inputStream, uri, encoding, reader, new RDFDefaultErrorHandler());
	}

	/**
	 * Attempt to load an RDF/XML file as an RDF model.
	 * 
	 * @param inputStream
	 *            null yields an empty model
	 * @param uri
	 *            null not allowed
	 * @param reader
	 *            null not allowed
	 * @param errorHandler
	 *            RDFErrorHandler
	 * @return non-null model of the file
	 * @exception IOException
	 *                file could not be loaded
	 * @exception SAXException
	 *                parse error
	 */
	public static Model readRDFXml(Reader inputStream, String uri, String encoding, XMLReader reader,
			RDFErrorHandler errorHandler) throws IOException, SAXException {
		if (inputStream == null) {
			return createFreshModel();
		}
		InputSource source = new InputSource(inputStream);

		return readRDFXml(source, uri, encoding, reader, errorHandler);
	}

	private static Model readRDFXml(InputSource source, String uri, String encoding, XMLReader reader,
			RDFErrorHandler errorHandler) throws IOException, SAXException {

		try {
			Model result = createFreshModel();
			// The system id is the base against which relative references in the document resolve.
			source.setSystemId(uri);
			if (encoding != null) {
				// The encoding name is replaced by the canonical name of the charset.
				Charset cs = Charset.forName(encoding);
				if (cs != null) {
					source.setEncoding(cs.name());
				} else {
					source.setEncoding(encoding);
				}
			}

			SAX2Model sax2Model = SAX2Model.create(uri, result);
			if (errorHandler != null) {
				sax2Model.setErrorHandler(errorHandler);
			}
			// Strict mode turns parse errors into failures. Warnings about malformed URIs are
			// ignored.
			sax2Model.getOptions().setStrictErrorMode();

			sax2Model.setProperty("WARN_MALFORMED_URI", "EM_IGNORE");
			reader.setContentHandler(sax2Model);
			reader.setErrorHandler(sax2Model);
			// SAX2Model receives content, errors and lexical events, so comments and CDATA
			// boundaries reach it as well.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", sax2Model); //$NON-NLS-1$

			try {
				reader.parse(source);
				return result;
			}

			finally {
				// Closed whether or not parsing succeeds, so the model is finished before it is
				// returned.
				sax2Model.close();
			}
		} finally {

			if (reader != null) {
				// The reader comes from a pool, so these handlers are detached and no reference to
				// this model stays on it for the next parse.
				reader.setDTDHandler(null);
				reader.setErrorHandler(null);
				reader.setProperty("http://xml.org/sax/properties/lexical-handler", null); //$NON-NLS-1$

			}
		}
	}

	public static Model readTurtle(InputStream input, String uri, String encoding) throws IOException {
		return readTurtle(input, uri, encoding, new RDFDefaultErrorHandler());
	}

	public static Model readTurtle(InputStream input, String uri, String encoding, RDFErrorHandler errorHandler)
			throws IOException {

		Model result = createFreshModel();
		// Null input yields an empty model. Unlike N-Triples, resources named with the empty
		// string are not rewritten to the uri.
		if (input == null) {
			return result;
		}

		RDFReader rdf = result.getReader("TURTLE"); //$NON-NLS-1$
		if (errorHandler != null) {
			rdf.setErrorHandler(errorHandler);
		}

		try {
		if (encoding != null) {
			rdf.read(result, new InputStreamReader(input, encoding), uri);
		} else {
			rdf.read(result, input, uri);
		}
		} catch (RiotException e) {
			// this Jena's reader throws its errors instead of handing them to the error handler
			if (errorHandler == null)
				throw e;
			// With a handler set, the error is swallowed and the partly filled model is returned.
			errorHandler.fatalError(e);
		}

		return result;
	}
}
