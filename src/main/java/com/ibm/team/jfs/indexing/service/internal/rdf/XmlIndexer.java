/*
 * XmlIndexer parses a resource's content with a SAX reader borrowed from the context's pool, using
 * an XmlIndexExtractor as content handler. It then passes the extractor's RDF model to the
 * collector, together with a property selector for the resource's storage area. Indexing rules are
 * fetched per namespace through the inner SchemaProvider. Parser errors and fatal errors go to the
 * collector's problem handler, and warnings are dropped. Any exception in collection is reported
 * as a configuration error and logged, and a borrowed reader is returned to the pool in the
 * finally block with its error handler cleared.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * XmlIndexer is a SAX scanning system that looks for (and then considers)
 * interesting relationships expressed in XML that may express relationships
 * between current and future resources.
 * 
 */
public class XmlIndexer extends AbstractResourceIndexer {
    public static final String NS_XML = "http___www.w3.org_XML_1998_namespace"; //$NON-NLS-1$
    public static final String DEFAULT_PREFIX = "pre"; //$NON-NLS-1$
    public static final String ANY_PREFIX = "any";
    
    private List<String> systemLocalNames;
    
    protected class SchemaProvider implements XmlIndexExtractor.XmlSchemaProvider {

        public IRepositoryItemService getItemService() {
            return getService(IRepositoryItemService.class);
        }
        public Log getLog() {
            return XmlIndexer.this.getLog();
        }

        public List<String> getSystemLocalNames() {
            return XmlIndexer.this.getSystemLocalNames();
        }

        /**
         * Delegates to IIndexingRulesService, which is looked up again on every call rather than
         * held in a field.
         */
        public XmlIndexDescription[] getXmlIndexDescriptionsByNS(String ns, String appId, String repositoryJPI, int index) {
            IIndexingRulesService irules = getService(IIndexingRulesService.class);
            return irules.getXmlIndexDescriptionsByNS(ns, appId, repositoryJPI, index);
        }
    }
    
    /* Schema provider for scanners to pull rules and know things */
    private SchemaProvider schemaProvider = new SchemaProvider();
    
    protected void activate() {
        super.activate();
        
        // Fills the cache at activation; getSystemLocalNames only asks Http when the field is
        // still null.
        systemLocalNames = getSystemLocalNames();
    }
    
    /**
     * Parses the resource content with SAX and collects the extracted statements.
     */
    @Override
    public void collectStatements(IResource resource, int flags, IndexingContext context, ModelCollector collector, int index, String appId, boolean isPrivate) {
        XmlIndexExtractor extractor = null;
        XMLReader xr = null;
        InputStream is = null;
        Model tmpModel = null;
        try {
            extractor = new XmlIndexExtractor(schemaProvider, resource, context, this, collector.getProblemHandler(), index, appId);

            xr = context.getReaderPool().getReader();
            xr.setContentHandler(extractor);
            xr.setErrorHandler(new IndexingErrorHandler(collector.getProblemHandler()));
            is = context.contentAsInputStream(resource);
            // With no stream there is nothing to parse; the finally block still returns the
            // reader, and since tmpModel is still null no model is closed.
            if (null == is) {
                return; // no content returned?
            }
            InputSource inputSource = new InputSource(is);
            // When an encoding is known it is set on the InputSource so the parser uses it;
            // otherwise the parser works the encoding out from the bytes.
            String enc = resource.getContent().getCharacterEncoding();
            if (enc != null) {
                inputSource.setEncoding(enc);
            }
            xr.parse(inputSource);
           
            tmpModel = extractor.getIndex();
            String storageArea = context.storageAreaName(resource.getUri());
            // The collector receives the model here, before the finally block closes it.
            collector.add(tmpModel, new RDFPropertySelector(context, false, index, appId, storageArea));
        } catch (Exception ex) {
            // Exceptions from any step above land here, including SAX exceptions that the parser
            // throws out of parse.
            collector.getProblemHandler().handleConfigError(this, ex);
            logException(resource, ex);
        } finally {
           close(is);
           if (null != xr) {
               // Clearing the handler keeps the pooled reader from holding this call's problem
               // handler after it is reused.
               xr.setErrorHandler(null);
               context.getReaderPool().returnReader(xr);
           }
           // tmpModel is set only after parse completes, so only a fully parsed model is closed
           // here.
           if (null != tmpModel) {
               tmpModel.close();
           }
        }
    }
    
    private class IndexingErrorHandler implements ErrorHandler {

        private IndexingProblemHandler problemHandler;

        public IndexingErrorHandler(IndexingProblemHandler problemHandler) {
            this.problemHandler = problemHandler;
        }

        public void error(SAXParseException exception) throws SAXException {
            problemHandler.handleSyntaxError(XmlIndexer.this, exception);
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            problemHandler.handleSyntaxError(XmlIndexer.this, exception);
        }

        /**
         * Warnings never reach the problem handler.
         */
        public void warning(SAXParseException exception) throws SAXException {
            // Ignore warnings
        }
    }
    
    protected void deactivate() {
        // After deactivation the cache is empty, so the next getSystemLocalNames call loads the
        // names from Http again.
        systemLocalNames = null;
        super.deactivate();
    }
    
    protected List<String> getSystemLocalNames() {
        if (systemLocalNames == null) {
            systemLocalNames = Http.getSystemLocalNames();
        }

        return systemLocalNames;
    }
    
}
