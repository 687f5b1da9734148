package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A RDF-based representation of a Jazz Foundation Service baseline
 * 	
 */
//This class represents a baseline description parsed from the service provider.
public class BaselineDescriptionModel {

	//Standard preamble to generated RDF/XML
	public static final String PREAMBLE = 	"<Baseline\n" +
		 									"  xmlns=\"http://jazz.net/xmlns/foundation/1.0/\"\n" +
											"  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
											"  xmlns:dc=\"http://purl.org/dc/terms/\"\n" +
											"  rdf:about=\"\"> \n"
											;
	public static final String FOOTER = "</Baseline> \n";
	
	private String title;
	private String description;
	private URI previousBaseline;

	/**
	 * Converts SAX errors into IllegalArgumentException with a localized message. Other exception
	 * types and all warnings are ignored, so parsing goes on.
	 */
	static class BaselineRDFErrorHandler implements RDFErrorHandler
	{
		//Make message more informative
		public void error(Exception e) {
	        handleError(e);
		}

		public void fatalError(Exception e) {
			handleError(e);
		}

		//Ignore warnings
		public void warning(Exception e) {
		}
		
		private void handleError(Exception e) {
		    if (e instanceof SAXException) {
		        throw new IllegalArgumentException(NLS.bind(Messages.getServerString("BaselineDescriptionModel.ContentWithSyntaxError"), e.getMessage()), e); //$NON-NLS-1$
		    }
		}
	}
	
	//Preserve order
	private List<URI> referencedResources = new ArrayList<URI> (10);
	private Timestamp issued;
	private String request;
	
	//Update URIs
	private IJPIMappingService jpiMappingService;
	private int mappingDirection;
	
	/**
	 * Set during parsing when any referenced, required or request URI would change under the
	 * mapping service.
	 */
	private boolean needsRewrite = false;

	//Direction of JPI mapping translation
	public static final int TO_JPI = 0;  //Map from URL to JPI
	public static final int TO_URL = 1;  //Map from JPI to URL

	/**
	 * A null service disables all URI conversion.
	 */
	public BaselineDescriptionModel(IJPIMappingService jpiMappingService, int mappingDirection) {
		this.jpiMappingService = jpiMappingService;
		this.mappingDirection = mappingDirection;
	}

	/**
	 * Parse and initialize a model from a RDF/XML stream.
	 * @param inputStream the stream to parse.(Not a reader so that encoding can be considered.)
	 * @param contentEncoding content encoding used for the stream.
	 * @param baseURI the base URI of the baseline, also used as the root subject.
	 * @param reader RDF/XML reader.
	 * @param jpiMappingService used to convert to/from JPIs to provided URIs.
	 * @param mappingDirection TO_JPI or TO_URL, whether to map the provided URIs to JPI.
	 * @throws SAXException 
	 * @throws IOException 
	 */
	public static BaselineDescriptionModel parse(final InputStream inputStream, final String contentEncoding,
	                                             final String baseURI, XMLReader reader,
	                                             IJPIMappingService jpiMappingService, int mappingDirection)
	                                                            throws SAXException, IOException {
		BaselineDescriptionModel baselineDescriptionModel = new BaselineDescriptionModel(jpiMappingService, mappingDirection);
		// With this handler, syntax errors surface as IllegalArgumentException rather than
		// SAXException.
		Model baselineDescriptionJenaModel = RDFUtil.readRDFXml(inputStream, baseURI, contentEncoding, reader, new BaselineRDFErrorHandler());
		try {
			baselineDescriptionModel.initialize(baselineDescriptionJenaModel, baseURI);
		}
		finally {
			// The Jena model is closed even when initialize throws.
			baselineDescriptionJenaModel.close();
		}
		return baselineDescriptionModel;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * This returns the live list, so callers' changes affect this model.
	 */
	public List<URI> getIncludedResources() {
		return referencedResources;
	}

	public Timestamp getIssued() {
		return issued;
	}
	
	//return indices for the contents of the first isPartOf URI in the query string or null if not found
	private static int[] getIsPartOfURILocation(String query) {
		//TODO Use instead org.apache.lucene.queryParser.QueryParser and a visitor?
		//TODO assume nothing follows an IsPartOf reference that's not immediately
		//related to that reference and that expressions are [wellparenthesized
		final String IS_PART_OF = "dc:isPartOf"; //$NON-NLS-1$
		int start, end;
		final int isPartOfIndex = query.indexOf(IS_PART_OF);
		if (isPartOfIndex > -1) {
			start = query.indexOf('<', isPartOfIndex)+1;
			end = query.indexOf('>', start);
			// Only the first occurrence is located. A '<' with no closing '>' after it counts as
			// not found.
			return start > 0 && end > -1 ? new int[]{start, end} : null;	
		}
		return null;
	}

	//Return required baseline
	public URI getPreviousBaseline() {
		return previousBaseline;
	}

	public String getRequest() {
		return request;
	}

	//return indices for the contents of the first resourceContext URI in the query string or null if not found
	private static int[] getResourceURILocation(String query) {
		//TODO Use instead org.apache.lucene.queryParser.QueryParser and a visitor?
		final String RESOURCE_CONTEXT = "jazz:resourceContext"; //$NON-NLS-1$
		int start, end;
		final int resourceContextIndex = query.indexOf(RESOURCE_CONTEXT);
		if (resourceContextIndex > -1) {
			start = query.indexOf('<', resourceContextIndex)+1;
			end = query.indexOf('>', start);
			return start > 0 && end > -1 ? new int[]{start, end} : null;	
		}
		return null;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Set values of properties from the Jena model.
	 * @param model Jena representation of model to set this model instance's properties from.
	 * @param rootSubjectURI URI of the baseline subject in the model.
	 */
	final void initialize(final Model model, final String rootSubjectURI) {
		//Handle the root first
		Resource rootSubject = model.createResource(rootSubjectURI);
		//Any errors should already have been caught in parsing from XML
		//However, should verify that type is truly baseline rather than being
		//willing to treat any type as Baseline
		if (!RDFUtil.hasOnlyOneMatchingStatement(model, rootSubject, model.createProperty(JFSConstants.RDF_TYPE), 
			model.createResource(JFSConstants.JAZZ_BASELINE))) {
			// The root must carry exactly one rdf:type statement naming the baseline type, or
			// parsing fails.
			throw new IllegalArgumentException ("Invalid baseline");  //$NON-NLS-1$
		}
		// Predicates not listed in readRdfNode are ignored. For repeated single-valued predicates
		// such as dc:title, the last one the iterator yields wins. dc:references are appended in
		// iteration order.
		StmtIterator stmtInfoIterator = model.listStatements(rootSubject, null, (RDFNode)null);
		try {
			while (stmtInfoIterator.hasNext()) {
				final Statement stmt = stmtInfoIterator.next();
				final String predicateURI = stmt.getPredicate().toString();
				final RDFNode baselineTreeNode = stmt.getObject();
				readRdfNode(model, predicateURI, baselineTreeNode);
			}
		}
		finally {
			stmtInfoIterator.close();
		}
	}

	/**
	 * Has the model been changed as a result of the URI translations
	 *
	 * @return true if the model has been changed, false if not
	 */
	public boolean needsRewrite() {
		return this.needsRewrite;
	}

	protected void readDCIssued(RDFNode issuedNode) {
		// The caller only passes literal nodes.
		final Literal literal = (Literal)issuedNode;
		try {
			setIssued(DateFormatterUtil.parseTimeXSD(literal.getString()));
		}
		catch (ParseException e) {
			throw new IllegalArgumentException ("Invalid issued time: " + literal + " (" + e.getMessage() + ')');  //$NON-NLS-3$ //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	void readRdfNode(final Model model, final String predicateURI, final RDFNode baselineTreeNode) {
		if (JFSConstants.DC_REFERENCES.equals(predicateURI)) {
			if (!baselineTreeNode.isURIResource()) {
				throw new IllegalArgumentException("Missing URI for referenced resource: " + baselineTreeNode);  //$NON-NLS-1$
			}
			final Resource includedResource = (Resource)baselineTreeNode;
			String URIStr = includedResource.getURI();
			
			//when converting the URI, uri is untouched if no JPI mapping service is registered
			if (!needsRewrite){
				String uriConverted = convert(URIStr);
				// This compares references, not contents. convert hands back the same String
				// object when it leaves it untouched, so only a String object newly returned by
				// the mapping service sets the flag. The converted value is discarded, and the
				// original URI is what gets stored.
				needsRewrite |= uriConverted!=URIStr;
			}
			URI includedURI;
			try {
				includedURI = new URI(URIStr);
			}
			catch (URISyntaxException e) {
				includedURI = null;
			}
			// References must be absolute with a host, so a relative "baselines/x" is rejected.
			// When parsing failed, the message shows null rather than the text.
			if ((includedURI == null) || (includedURI.getScheme() == null) || (includedURI.getHost() == null)) {
				throw new IllegalArgumentException(
						"Incomplete URI for referenced resource: " + includedURI); //$NON-NLS-1$
			}
			referencedResources.add(includedURI);
		}
		else if (JFSConstants.DC_REQUIRED.equals(predicateURI)) {
			if (!baselineTreeNode.isURIResource()) {
				throw new IllegalArgumentException("Missing URI for required baseline: " + baselineTreeNode);  //$NON-NLS-1$
			}
			final Resource previousBaselineResource = (Resource)baselineTreeNode;
			String URIStr = previousBaselineResource.getURI();
			
			//when converting the URI, URI is untouched if no JPI mapping service is registered
			if (!needsRewrite) {
				String uriConverted = convert(URIStr);
				needsRewrite |= uriConverted!=URIStr;
			}
			
			URI previousBaselineURI;
			try {
				previousBaselineURI = new URI(URIStr);
			}
			catch (URISyntaxException e) {
				previousBaselineURI = null;
			}
			if ((previousBaselineURI == null) || (previousBaselineURI.getScheme() == null) || (previousBaselineURI.getHost() == null)) {
				throw new IllegalArgumentException(
						"Incomplete URI for required baseline: " + previousBaselineURI); //$NON-NLS-1$
			}
			this.previousBaseline = previousBaselineURI;
		}
		else if (JFSConstants.DC_TITLE.equals(predicateURI)) {
			if (baselineTreeNode.isLiteral()) {
				final Literal literal = (Literal)baselineTreeNode;
				if (RDFUtil.isStringLiteral(literal)) {
					title = literal.getString();
				}
			}
		}
		else if (JFSConstants.DC_DESCRIPTION.equals(predicateURI)) {
			if (baselineTreeNode.isLiteral()) {
				final Literal literal = (Literal)baselineTreeNode;
				if (RDFUtil.isStringLiteral(literal)) {
				description = literal.getString();
				}
			}
		}
		else if (JFSConstants.DC_SOURCE.equals(predicateURI)) {
			if (baselineTreeNode.isResource()) {
				final Resource sourceResource = (Resource)baselineTreeNode;
				// Only the first dc:description of the source node is read.
				StmtIterator it = model.listStatements(sourceResource, model.createProperty(JFSConstants.DC_DESCRIPTION), (RDFNode)null);
				try {
					if (it.hasNext()) {
						final Statement s = it.next();
						final String sourceURI = s.getPredicate().toString();
						if (JFSConstants.DC_DESCRIPTION.equals(sourceURI)) {
							final RDFNode sourceNode = s.getObject();
							if (sourceNode.isLiteral()) {
								final Literal literal = (Literal)sourceNode;
								if (RDFUtil.isStringLiteral(literal)) {
									request = literal.getString(); //Should be only literal
									//when converting the request portion of the URL, it's untouched if no JPI mapping service is registered
									//The only URIs of interest are those associated with isPartOf and resourceContext
									if (!needsRewrite && (request != null)) {
										int start;
										int end;
										int[] startEnd = getIsPartOfURILocation(request);
										if (startEnd != null) {
											start = startEnd[0];
											end = startEnd[1];
											String uri = request.substring(start, end);
											String uriConverted = convert(uri);
											needsRewrite |= uriConverted!=uri;
										}
										startEnd = getResourceURILocation(request);
										if (startEnd != null) {
											start = startEnd[0];
											end = startEnd[1];
											String uri = request.substring(start, end);
											String uriConverted = convert(uri);
											needsRewrite |= uriConverted!=uri;
										}
									}
								}
							}
						}
					}
				}
				finally {
					it.close();
				}
			}
		}
		//Consider catching errors
		else if (JFSConstants.DC_ISSUED.equals(predicateURI) && baselineTreeNode.isLiteral()) {
			readDCIssued(baselineTreeNode);
		}
	}

	private String convert(String source){
		// Both untouched paths return the same reference, which the != checks rely on. Any
		// mappingDirection other than TO_JPI maps from JPI to URL.
		if (jpiMappingService == null) return source; //unregistered service
		try {
			return mappingDirection == TO_JPI ? this.jpiMappingService.urlToJpi(source) : this.jpiMappingService.jpiToUrl(source);
		} catch (TeamRepositoryException e) {
			return source;
		}
	}
	
	public void renderBottom(final PrintStream ps) {
		try {
			// Closing here ends the document, so this must be the last call after renderTop and
			// any renderReference calls.
			ps.append(FOOTER); //$NON-NLS-1$
			ps.flush();
		}
		finally {
			//BaselineDescriptionModel is responsible for closing the stream
			ps.close();
		}
	}

	public void renderReference(final PrintStream ps, String uri) {
		ps.append("  <dc:references rdf:resource=\"").append(convert(uri)) //$NON-NLS-1$
		  .append("\"/>\n");  //$NON-NLS-1$
	}

	public void renderTop(final PrintStream ps) {
		renderTop(ps, true);
	}

	/**
	 * With rewrite false, the stored values are written exactly as parsed. Only title, description
	 * and request text are escaped with xmlSafe.
	 */
	public void renderTop(final PrintStream ps, boolean rewrite) {
		ps.append(PREAMBLE); //$NON-NLS-1$
		if (title != null) {
			ps.append("  <dc:title>").append(XmlUtil.xmlSafe(title)).append("</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (description != null) {
			ps.append("  <dc:description>").append(XmlUtil.xmlSafe(description)).append("</dc:description>\n");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (issued != null) {
			ps.append("  <dc:issued rdf:datatype=\"http://www.w3.org/2001/XMLSchema#dateTime\">").append(DateFormatterUtil.formatTimeXSD(issued)).append("</dc:issued>\n");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-1$
		}
		if (previousBaseline != null) {
			ps.append("  <dc:required rdf:resource=\"").append(rewrite ? convert(previousBaseline.toString()) : previousBaseline.toString()).append("\"/>\n");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (request != null) {
			String requestToUse = request;
			if (rewrite) {
				int start;
				int end;
				int[] startEnd = getIsPartOfURILocation(requestToUse);
				if (startEnd != null) {
					start = startEnd[0];
					end = startEnd[1];
					// Splicing in the converted URI shifts every later index. That is why the
					// resourceContext location is searched again in the updated string rather than
					// taken from the original.
					requestToUse = requestToUse.substring(0,start) + convert(requestToUse.substring(start, end)) + requestToUse.substring(end);
				}
				startEnd = getResourceURILocation(requestToUse);
				if (startEnd != null) {
					start = startEnd[0];
					end = startEnd[1];
					requestToUse = requestToUse.substring(0,start) + convert(requestToUse.substring(start, end)) + requestToUse.substring(end);
				}
			}
			ps.append("  <dc:source rdf:parseType=\"Resource\">\n");  //$NON-NLS-1$
			ps.append("      <dc:description>").append(XmlUtil.xmlSafe(requestToUse)).append("</dc:description>\n");  //$NON-NLS-1$ //$NON-NLS-2$
			ps.append("  </dc:source>\n");  //$NON-NLS-1$
		}
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setIssued(final Timestamp issued) {
		this.issued = issued;
	}

	public void setPreviousBaseline(final URI previousBaseline) {
		this.previousBaseline = previousBaseline;
	}

	/**
	 * This replaces the list, and null is allowed; toString checks for it.
	 */
	public void setReferencedResources(final List<URI> referencedResources) {
		this.referencedResources = referencedResources;
	}

	public void setRequest(final String request) {
		try {
			// The request is URL-decoded, so "a%20b" and "a+b" both become "a b". If decoding
			// fails, the previous request is kept.
			this.request = URLDecoder.decode(request, "UTF-8"); //$NON-NLS-1$
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 should be supported
		}
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(50);
		builder.append("Baseline"); //$NON-NLS-1$
		if (title != null) {
			builder.append("[title=").append(title).append("]"); //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (description != null) {
			builder.append("[description=").append(description).append("]"); //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (previousBaseline != null) {
			builder.append("[required=").append(previousBaseline).append("]"); //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (referencedResources != null) {
			//Not sorting, the order of the references is kept
			for (URI referencedResource : referencedResources) {
				builder.append("\n[references=").append(referencedResource).append("]");  //$NON-NLS-2$ //$NON-NLS-1$
			}
		}
		return builder.toString();
	}
}
