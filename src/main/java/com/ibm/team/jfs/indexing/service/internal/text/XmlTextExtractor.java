package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.app.xml.EmptyEntityResolver;
import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.app.xml.xtree.XmlForest;
import com.ibm.team.jfs.app.xml.xtree.XmlPath;
import com.ibm.team.jfs.app.xml.xtree.XmlTreeNode;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.DefaultTextIndexing;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.TextRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneProperty;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.lucene.document.Field;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class that extracts values from an XML file for indexing.
 */
public class XmlTextExtractor extends DefaultHandler {

	/**
	 * Appended after every value written to a property, so consecutive values never run together
	 * into one token.
	 */
	private static final String SPACE = " ";
	private IIndexingRulesService indexingRulesService = null;
	/**
	 * The content type being indexed. Needed to find the relevant parsing
	 * rules.
	 */
	private String contentType = null;
	/** The type of character encoding to use when generating fields */
	private String encoding = null;
	/** The appID */
	private String appId = null;
	/** The Enum from the indexingRulesService */
	private DefaultTextIndexing defaultTextIndexing;
	/** map of field names to uncompressed cachedFileContent */
	private Map<String, CachedContent> propertyMap = null;
	/** map of field names to DataOutputStreams */
	private Map<String, DataOutputStream> propertyMapStream = null;
	/** String buffers for all node content */
	private Stack<StringBuffer> currentElementContent = null;
	/** a set of all namespaces found in the xml */
	private Set<String> namespaces = null;
	/** a list of the properties of the implementing application */
	private List<LuceneProperty> properties = null;
	/** the collection of XPaths */
	private XmlForest forest = null;
	/** the stack of matches */
	private Stack<List<XmlTreeNode>> matchStack = null;
	/** whether attribute paths match any attribute namespace */
	private boolean laxAttributeParsing = false;
	private IResourceIndexer resourceIndexer = null;
	private IndexingProblemHandler problemHandler = null;
	private ICachedContentService cachedContentService = null;
	/**
	 * Passed to createCachedContent for each property's cache.
	 */
	private long ressize;
	/**
	 * Passed as the index to every rules service lookup.
	 */
	private int index;

	/**
	 * Constructor.
	 */
	public XmlTextExtractor(IIndexingRulesService indexingRulesService, String contentType, String encoding, String appId,
			boolean laxAttributeParsing, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler,
			ICachedContentService cachedContentService, long ressize, int index) {
		// Kept only when no rules service is given; otherwise the rules service's default replaces
		// it.
		defaultTextIndexing = DefaultTextIndexing.Elements;
		// Create Maps
		propertyMap = new HashMap<String, CachedContent>();
		propertyMapStream = new HashMap<String, DataOutputStream>();
		currentElementContent = new Stack<StringBuffer>();
		namespaces = new HashSet<String>();
		properties = new ArrayList<LuceneProperty>();
		// create forest and stack
		forest = new XmlForest();
		matchStack = new Stack<List<XmlTreeNode>>();
		// set attribute parsing
		this.laxAttributeParsing = laxAttributeParsing;
		this.indexingRulesService = indexingRulesService;
		this.contentType = contentType;
		// A null encoding falls back to UTF-8. The same encoding writes the cached bytes and reads
		// them back, so both sides agree.
		this.encoding = encoding == null ? "UTF-8" : encoding; //$NON-NLS-1$
		this.appId = appId;
		this.index = index;
		// get the default indexing data
		if (this.indexingRulesService != null)
			defaultTextIndexing = indexingRulesService.getDefaultTextIndexingRuleForContentType(contentType, appId, index);
		// initially add content and weighted properties
		properties.add(new LuceneProperty("content", "", 0f));
		// These two fields are always registered. A boost of 0 means extractFrom sets no boost, so
		// "content" keeps the default and "weighted" gets 50.
		properties.add(new LuceneProperty("weighted", "", 50f));
		// set resource Indexer
		this.resourceIndexer = resourceIndexer;
		this.problemHandler = problemHandler;
		this.cachedContentService = cachedContentService;
		this.ressize = ressize;
	}

	/**
	 * Create a pooled XmlReader.
	 * 
	 * @return the reader pool
	 */
	public static PooledXmlReader createPooledXmlReader() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		PooledXmlReader pool = new PooledXmlReader(factory) {
			@Override
			protected XMLReader createNewReader() throws SAXException, ParserConfigurationException {
				XMLReader reader = super.createNewReader();
				// Gives a new pooled reader a handler before first use. extractFrom replaces it
				// for each parse.
				DefaultHandler handler = new DefaultHandler();
				reader.setContentHandler(handler);
				reader.setEntityResolver(new EmptyEntityResolver());
				// With external general and parameter entities switched off, parsing never loads
				// outside entity content.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// The following two statements are the defaults according to
				// the SAX spec, but set them explicitly rather than relying
				// on the parser.
				reader.setFeature("http://xml.org/sax/features/namespaces", true);
				reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
				reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
				reader.setFeature("http://xml.org/sax/features/validation", false);
				// xmlns-uris is optional. A parser that does not recognize it throws
				// SAXNotRecognizedException, which is ignored, and the reader is still returned.
				try {
					reader.setFeature("http://xml.org/sax/features/xmlns-uris", true);
				} catch (SAXNotRecognizedException e) {
				}
				return reader;
			}
		};
		return pool;
	}

	/**
	 * Gather for an XML file.
	 * 
	 * @param content
	 * @param contentType
	 * @param encoding
	 * @param indexingRulesService
	 * @param resourceIndexer
	 * @param errorHandler
	 * @param fieldCollector
	 * @param laxAttributeParsing
	 * @throws IOException
	 * @throws SAXException
	 */
	private static void extractFrom(InputSource content, String contentType, String encoding, String appId,
			IIndexingRulesService indexingRulesService, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler,
			ErrorHandler errorHandler, FieldCollector fieldCollector, boolean laxAttributeParsing, XMLReader reader,
			ICachedContentService cachedContentService, long ressize, int index) throws IOException, SAXException {
		// Becomes true only after every field has been handed to the collector. Otherwise the
		// finally block closes all streams and expires all caches.
		boolean constructed = false;
		XmlTextExtractor se = new XmlTextExtractor(indexingRulesService, contentType, encoding, appId, laxAttributeParsing,
				resourceIndexer, problemHandler, cachedContentService, ressize, index);
		try {
			// Set for each parse because readers are pooled and reused across extractors.
			reader.setContentHandler(se);
			reader.setErrorHandler(errorHandler);
			reader.parse(content);
			// add properties
			for (Iterator<LuceneProperty> iter = se.properties.iterator(); iter.hasNext();) {
				// get the property
				LuceneProperty property = iter.next();
				String propertyName = property.getName();
				// get propertyMap
				if (se.propertyMap.containsKey(propertyName)) {
					// create stream
					se.propertyMapStream.get(propertyName).close();
					InputStream is = se.propertyMap.get(propertyName).getInputStream();
					// let the cachedContentService free disc space and remove
					// this cachedContent File if all Streams are closed
					se.propertyMap.get(propertyName).expired();
					InputStreamReader isr = new InputStreamReader(is, se.encoding);
					BufferedReader bufferedReader = new BufferedReader(isr);
					// The field reads its text from the reader when the document is indexed, not
					// here.
					Field field = new Field(propertyName, bufferedReader);
					float boost = property.getBoost();
					// 0 means no weight was given, so the field keeps the default boost.
					if (boost != 0)
						field.setBoost(boost);

					fieldCollector.addField(field);
				}
			}

			constructed = true;
		} finally {
			reader.setErrorHandler(null);
			if (!constructed) {
				// Clean up uncompressed Content
				Collection<DataOutputStream> closeColection = se.propertyMapStream.values();
				// Close failures are ignored so the remaining streams and caches are still
				// released.
				for (Iterator<DataOutputStream> iter = closeColection.iterator(); iter.hasNext();)
					try {
						iter.next().close();
					} catch (IOException ioe) {
					}
				Collection<CachedContent> unCompFileDelete = se.propertyMap.values();
				for (Iterator<CachedContent> iter = unCompFileDelete.iterator(); iter.hasNext();)
					iter.next().expired();
			}
		}
	}

	/**
	 * Extract the value from the given content stream and add it to the
	 * FieldCollector.
	 * 
	 * @param content
	 * @param contentType
	 * @param encoding
	 * @param indexingRulesService
	 * @param resourceIndexer
	 * @param errorHandler
	 * @param fieldCollector
	 * @param laxAttributeParsing
	 * @param pool
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public static void extractFrom(InputStream content, String contentType, String encoding, String appId,
			IIndexingRulesService indexingRulesService, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler,
			ErrorHandler errorHandler, FieldCollector fieldCollector, boolean laxAttributeParsing, PooledXmlReader pool,
			ICachedContentService cachedContentService, long ressize, int index) throws SAXException,
			ParserConfigurationException, IOException {
		// A null reader from the pool means nothing is parsed and no fields are added.
		XMLReader reader = pool.getReader();
		if (reader == null)
			return;

		InputSource inputSource = new InputSource(content);
		// A known encoding is passed to the parser; otherwise the parser works it out from the
		// content.
		if (encoding != null)
			inputSource.setEncoding(encoding);
		// extract
		try {
			extractFrom(inputSource, contentType, encoding, appId, indexingRulesService, resourceIndexer, problemHandler,
					errorHandler, fieldCollector, laxAttributeParsing, reader, cachedContentService, ressize, index);
		} finally {
			// The reader goes back to the pool even when parsing fails.
			pool.returnReader(reader);
		}
	}

	/**
	 * Appends the given value, followed by a space, to the cached content of
	 * the given property, so that the text can later be indexed as that
	 * field.
	 * 
	 * @param name
	 *            The property name.
	 * @param value
	 *            The text to append.
	 */
	private void addContentToProperty(String name, String value) {
		try {
			// The first value for a name creates its cache and stream together, so both maps
			// always hold the same keys.
			if (!propertyMap.containsKey(name)) {
				CachedContent fcc = cachedContentService.createCachedContent(ressize);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fcc.getOutputStream()));
				propertyMap.put(name, fcc);
				propertyMapStream.put(name, dos);
			}
			// write value
			propertyMapStream.get(name).write(value.getBytes(encoding));
			// add space
			propertyMapStream.get(name).write(SPACE.getBytes(encoding));
		} catch (IOException e) {
			// A write failure is reported against the owning indexer and parsing continues, so the
			// field may lack this value.
			problemHandler.handleConfigError(this.resourceIndexer, e);
		}
	}

	/**
	 * Adds the relevant information from the rules engine for a specific
	 * namespace.
	 * 
	 * @param uri
	 */
	private void addNamespaceIndexes(String uri) {
		// get all Rule Properties for a given Uri
		if (indexingRulesService != null && uri != null && !uri.equals("")) {
			// Null and empty URIs get no rule lookup, but every URI is still recorded below, so
			// each one is handled only once.
			TextRuleProperty[] textRuleProperties = indexingRulesService.getTextRuleProperties(uri, contentType, appId, index);
			if (textRuleProperties == null)
				return;
			for (TextRuleProperty property : textRuleProperties) {
				// get match path
				XmlPath path = new XmlPath(property.getMatch(), uri);
				// if path size is greater than 0
				if (path.size() != 0) {
					// check lax parsing
					String fileNodeName = path.get(path.size() - 1).getNodeName();
					// A last step starting with "@" targets an attribute. With lax parsing its
					// namespace becomes "*", so it matches the attribute in any namespace.
					boolean isAttribute = fileNodeName.startsWith("@");
					// if lax parsing and is attribute, set the endNode to wild
					// uri
					if (isAttribute && laxAttributeParsing) {
						// set end node uri to wildcard
						path.get(path.size() - 1).setNamespace("*");
					}
					// if the rule names a field, use it as the path's name
					if (property.getName() != null)
						path.setAlternateName(property.getName());
					// add it to the forest
					forest.graft(path);
					// add property properties if any
					String name = path.getAlternateName();
					boolean founded = false;
					// A missing weight gives 0. A non-numeric weight throws NumberFormatException,
					// which aborts the parse.
					float boost = property.getWeight() == null ? 0f : Float.parseFloat(property.getWeight());
					// When several rules feed the same field, the highest weight wins: weights 2
					// and 5 leave a boost of 5.
					for (Iterator<LuceneProperty> iter = properties.iterator(); iter.hasNext();) {
						LuceneProperty item = iter.next();
						if (item.getName().equals(name)) {
							if (item.getBoost() < boost)
								item.setBoost(boost);
							founded = true;
							break;
						}
					}
					if (!founded) {
						// A rule without a name registers a field named after the last path step,
						// such as "@id" for an attribute.
						if (property.getName() == null)
							properties.add(new LuceneProperty(fileNodeName, "", boost));
						else
							properties.add(new LuceneProperty(property.getName(), "", boost));
					}
				}
			}
		}
		// add the namespace
		namespaces.add(uri);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Copies only the given slice, because SAX may reuse the array across callbacks.
		char[] actual = new char[length];
		System.arraycopy(ch, start, actual, 0, length);
		// Unless default indexing is None, every text chunk goes trimmed into "content". SAX may
		// split one text node into several chunks.
		if (defaultTextIndexing != DefaultTextIndexing.None)
			this.addContentToProperty("content", new String(actual).trim());
		// add to stack buffer
		this.currentElementContent.peek().append(actual);
		// The untrimmed text also goes into the innermost open element's buffer, which endElement
		// reads.
		this.currentElementContent.peek().append(SPACE);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// get matches off stack
		List<XmlTreeNode> matches = this.matchStack.pop();
		// get the current buffer
		String currentContent = this.currentElementContent.pop().toString();
		// for each match if match is true apply to all fields
		for (Iterator<XmlTreeNode> iter = matches.iterator(); iter.hasNext();) {
			// Only matching nodes contribute. One node can feed several field names, and each gets
			// the element's whole buffered text.
			XmlTreeNode node = iter.next();
			if (!node.isMatch())
				continue;
			for (Iterator<String> nameIterator = node.getNames().iterator(); nameIterator.hasNext();) {
				String name = nameIterator.next();
				this.addContentToProperty(name, currentContent);
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		List<XmlTreeNode> matches = null;
		XmlTreeNode current = new XmlTreeNode(localName, namespaceURI);
		// The first element seen becomes the document root.
		if (this.forest.getDocumentRoot() == null) {
			this.forest.setDocumentRoot(current);
		}
		// add namespaceIndexes as needed
		if (!namespaces.contains(namespaceURI)) {
			// Rules for a new namespace are grafted before matching, so they already apply to the
			// element that introduced it.
			addNamespaceIndexes(namespaceURI);
		}
		// get current matches
		if (this.matchStack.size() == 0) {
			// The root element has no parent matches, so null is passed.
			matches = this.forest.matches(null, current);
		} else {
			matches = this.forest.matches(this.matchStack.peek(), current);
		}
		// Pushed even when empty, so each endElement pop stays paired with its startElement.
		this.matchStack.push(matches);
		// add attributes as needed
		for (int i = 0; i < attributes.getLength(); i++) {
			// if full indexing then add attributes to default index
			if (defaultTextIndexing == DefaultTextIndexing.All)
				this.addContentToProperty("content", attributes.getValue(i));
			// get namespace
			if (!namespaces.contains(attributes.getURI(i))) {
				addNamespaceIndexes(attributes.getURI(i));
			}
			// append to index
			XmlTreeNode attrCurrent = new XmlTreeNode("@" + attributes.getLocalName(i), attributes.getURI(i));
			// get matches
			List<XmlTreeNode> attributeMatches = this.forest.matches(matches, attrCurrent);
			// for each match if match is true apply to all fields
			for (Iterator<XmlTreeNode> iter = attributeMatches.iterator(); iter.hasNext();) {
				XmlTreeNode node = iter.next();
				if (!node.isMatch())
					continue;
				for (Iterator<String> nameIterator = node.getNames().iterator(); nameIterator.hasNext();) {
					String name = nameIterator.next();
					this.addContentToProperty(name, attributes.getValue(i));
				}
			}
		}
		// add a content buffer
		this.currentElementContent.push(new StringBuffer());
	}
}
