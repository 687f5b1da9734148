package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.app.xml.EmptyEntityResolver;
import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that writes every text chunk of one parse to cached content, then hands that content
 * to a field collector. Each parse uses its own instance.
 */
public class ODFFileExtractor extends DefaultHandler {

    private static final String SPACE = " "; //$NON-NLS-1$
	private static final String DTD_PUBLIC_ID = "-//OpenOffice.org//DTD OfficeDocument 1.0//EN"; //$NON-NLS-1$
	private String encoding = null;
	private IResourceIndexer resourceIndexer;
	private IndexingProblemHandler problemHandler = null;
	private CachedContent cc=null;
	private DataOutputStream dos=null;
	private ICachedContentService cachedContentService = null;
	private long ressize;
	
	public ODFFileExtractor(String encoding, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler, ICachedContentService cachedContentService,long ressize) {
		// The same charset encodes chunks in characters() and decodes them when they are read
		// back, so the two always agree. A null encoding falls back to UTF-8.
		this.encoding = encoding == null ? "UTF-8" : encoding; //$NON-NLS-1$
	    this.resourceIndexer = resourceIndexer;
	    this.problemHandler = problemHandler;
	    this.cachedContentService = cachedContentService;
	    this.ressize = ressize;
	}
	
    /**
     * Readers are configured once when they are created and are then reused across parses, so
     * extractFrom installs the per-parse handlers each time.
     */
    public static PooledXmlReader createPooledXmlReader() {

	    // create a SAXParserFactory
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true); // XML files must be valid

	    // create a PooledXmlReader
		PooledXmlReader pool =new PooledXmlReader(factory) {
			/**
			 * @see com.ibm.team.jfs.app.xml.AbstractXmlReaderFactory#createNewReader()
			 * (also see javax.xml.parsers.SAXParser.getXMLReader())
			 * (also see org.apache.xerces.jaxp.SAXParserImpl)
			 * (also see org.apache.xerces.parsers.AbstractSAXParser)
			 * (also see org.apache.xerces.parsers.AbstractXMLDocumentParser)
			 * (also see org.apache.xerces.parsers.AbstractDOMParser)
			 * (also see org.apache.xerces.parsers.SAXParser)
			 * (also see org.apache.xerces.parsers.DOMParser)
		     */
			protected XMLReader createNewReader() throws SAXException, ParserConfigurationException {
				XMLReader reader = super.createNewReader();
				DefaultHandler handler = new DefaultHandler();
				reader.setContentHandler(handler);
				reader.setEntityResolver(new EmptyEntityResolver());
				
				// With external entities and DTD URI resolution off, a parse reads nothing beyond
				// its own input. Validation is switched off on each reader whatever the factory
				// setting.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				reader.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
				reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false); //$NON-NLS-1$
				reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false); //$NON-NLS-1$
				reader.setFeature("http://xml.org/sax/features/validation", false); // do not validate XML files //$NON-NLS-1$
				
				// not every parser recognizes this feature
				try {
					reader.setFeature("http://xml.org/sax/features/xmlns-uris", true); //$NON-NLS-1$
				} catch (SAXNotRecognizedException e) {
					// ignore
				}
				return reader;
			}
			
		};
		return pool;
	}
	
	/**
	 * Extracts text out of ODF files
	 * @param content
	 *            the InputSource to extract text from
	 * @param encoding
	 *            the encoding of the input
	 * @param resourceIndexer
	 *            a resource indexer that may be used to log errors while
	 *            extracting text
	 * @param problemHandler
	 *            the indexing problem handler to report parsing errors
     * @throws IOException 
     * @throws SAXException 
	 */

	private static void extractFrom(InputSource content, String encoding, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler, ErrorHandler errorHandler, FieldCollector fieldCollector, XMLReader reader, ICachedContentService resserv, long ressize) throws IOException, SAXException {
	    
 		ODFFileExtractor textExtractor = new ODFFileExtractor(encoding, resourceIndexer, problemHandler,resserv,ressize);
 		boolean extracted = false;
 		try {
 		    
 			reader.setContentHandler(textExtractor);
 			reader.setErrorHandler(errorHandler);
 			reader.parse(content);
 			// dos stays null when characters() never ran, so a document without text adds no
 			// content field.
 			if(textExtractor.dos!=null){
 				textExtractor.dos.close();
 				InputStream ccIStream = textExtractor.cc.getInputStream();
 				textExtractor.cc.expired();
 				InputStreamReader isr=new InputStreamReader(ccIStream,textExtractor.encoding);
 				BufferedReader fccBReader = new BufferedReader(isr);
 				fieldCollector.addContentField(fccBReader);
 			}
 			extracted = true;
 		} finally {
 			// Clearing the error handler keeps the pooled reader from holding this parse's
 			// handler.
 			reader.setErrorHandler(null);
 			if (!extracted && textExtractor.dos != null) {
 				// the parse failed: release the cached content
 				try {
 					// A failed close is swallowed so that the parse exception is the one that
 					// propagates.
 					textExtractor.dos.close();
 				} catch (IOException ioe) {
 				}
 				textExtractor.cc.expired();
 			}
 		}
     }

	/**
	 * Extracts text out of ODF files
	 * @param content
	 *            the InputStream to extract text from
	 * @param encoding
	 *            the encoding of the input
	 * @param resourceIndexer
	 *            a resource indexer that may be used to log errors while
	 *            extracting text
	 * @param problemHandler
	 *            the indexing problem handler to report parsing errors
	 * @param errorHandler
	 *            the error handler used to handle non-text problems that occur
	 *            while parsing
	 * @param fieldCollector
	 *            the field collector that receives the extracted text
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public static void extractFrom(InputStream content, String encoding, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler, ErrorHandler errorHandler, FieldCollector fieldCollector, PooledXmlReader pool, ICachedContentService resserv, long ressize) throws SAXException, ParserConfigurationException, IOException {
	    // If the pool yields no reader, nothing is indexed and no error is reported.
	    XMLReader reader = pool.getReader();
	    if (reader == null)
	    	return;
	    
		InputSource in = new InputSource(content);
		// An encoding set on the InputSource takes precedence over what the parser would detect
		// from the XML declaration.
		if (encoding != null)
			in.setEncoding(encoding);
		
		try {
			extractFrom(in, encoding, resourceIndexer, problemHandler, errorHandler, fieldCollector, reader, resserv, ressize);
		} finally {
			// The reader is returned in finally, so a failed parse still gives it back.
			pool.returnReader(reader);
		}
	}
	
	/**
	 * {@inheritDoc}
     * 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
	    // SAX may split one text run over several calls. Each chunk is trimmed and followed by one
	    // space, e.g. "  a b " writes "a b ", and a whitespace-only chunk writes a lone space.
	    char[] actual = new char[length];
	    System.arraycopy(ch, start, actual, 0, length);

		String content = new String(actual).trim();
		try {
			   // Cached content is created on the first chunk only, using the raw length passed to
			   // the constructor.
			   if (cc==null) {
				   cc=cachedContentService.createCachedContent(ressize);
				   dos=new DataOutputStream(new BufferedOutputStream(cc.getOutputStream()));
			   }
			   
			   dos.write(content.getBytes(encoding));
			   dos.write(SPACE.getBytes(encoding));
			} catch (IOException e) {
				// A write failure is reported, and parsing goes on with later chunks.
				problemHandler.handleConfigError(resourceIndexer, e); 
			}

	}
    
    /**
     * {@inheritDoc}
     * 
     * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
     */
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
    	// A system id ending in .dtd in any letter case, or the OpenOffice document DTD public id,
    	// resolves to empty input.
    	if (    ( systemId != null && systemId.toLowerCase().endsWith(".dtd") ) //$NON-NLS-1$
    		 || ( DTD_PUBLIC_ID.equals(publicId) ) ) {
    		
    		return new InputSource(new StringReader("")); //$NON-NLS-1$
    	}
    	return super.resolveEntity(publicId, systemId);
    }

}
