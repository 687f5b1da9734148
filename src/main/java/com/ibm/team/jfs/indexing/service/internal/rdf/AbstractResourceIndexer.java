/*
 * Base class for RDF indexers: it parses a resource's content as N-Triples, RDF/XML or Turtle into
 * a Jena model through RDFUtil, and reports parse errors to an optional problem handler.
 * Statements are passed to a ModelCollector together with an RDFPropertySelector, which keeps or
 * drops each statement by the indexing rules for its predicate's namespace and by the length of
 * its literal. The rules are looked up lazily and cached inside each selector. Models that are
 * indexing-rule models first get extra namespace statements. The field collection and post-delete
 * hooks do nothing here.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Selector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.RdfSystemRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.schema.RDFIndexingRuleModel;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base class for resource indexers.
 */
public abstract class AbstractResourceIndexer extends AbstractService implements IResourceIndexer {

    /**
     * Reports both recoverable and fatal parse errors to the problem handler as syntax errors,
     * with the enclosing indexer as the source.
     */
    private class IndexingRDFErrorHandler implements RDFErrorHandler {

        private IndexingProblemHandler problemHandler;

        public IndexingRDFErrorHandler(IndexingProblemHandler problemHandler) {
            this.problemHandler = problemHandler;
        }

        public void error(Exception e) {
            problemHandler.handleSyntaxError(AbstractResourceIndexer.this, e);
        }

        public void fatalError(Exception e) {
            problemHandler.handleSyntaxError(AbstractResourceIndexer.this, e);
        }

        public void warning(Exception e) {
            // syntax warnings are ignored
        }

    }

    /**
     * A Jena selector that returns false from isSimple, so Jena calls test on each statement. Rule
     * lookups are filled in as new namespaces are met and persist across test calls, so one
     * instance builds up the rules it has seen.
     */
    protected class RDFPropertySelector implements Selector {
        /**
         * Namespaces whose rules are already loaded, so the rules service is asked at most once
         * per namespace for each selector.
         */
        private Set<String> knownNamespace = new HashSet<String>();
        private String appId;
        private boolean checkRDFIndexingRules;
        private boolean checkSystemIndexingRules;
        /**
         * A negative value, such as -1, turns off the literal length check in test.
         */
        private int literalMaxLength;
        private int index;
        private String storageArea;
        /**
         * Maps a predicate URI to its flag value; if two rules name the same predicate, the later
         * one overwrites the earlier.
         */
        private Map<String, String> indexers = new HashMap<String, String>();
        private Map<String, String> systemIndexers = new HashMap<String, String>();

        public RDFPropertySelector(IndexingContext indexingContext, boolean checkRDFIndexingRules,
                boolean checkSystemIndexingRules, int index, String appId, String storageArea) {
            this.appId = appId;
            this.checkRDFIndexingRules = checkRDFIndexingRules;
            this.literalMaxLength = indexingContext.getIndexingService().getRDFLiteralMaxLength();
            this.index = index;
            this.storageArea = storageArea;
            this.checkSystemIndexingRules = checkSystemIndexingRules;
        }

        /**
         * Same as the full constructor, with the system indexing rules check turned off.
         */
        public RDFPropertySelector(IndexingContext indexingContext, boolean checkRDFIndexingRules, int index,
                String appId, String storageArea) {
            this(indexingContext, checkRDFIndexingRules, false, index, appId, storageArea);
        }

        /**
         * Loads the rules for one namespace and sorts them into the system map or the user map.
         */
        public void addNamespaceIndexers(String namespace) {
            RdfRuleProperty[] ruleProperties = getRdfRulePropertieByNS(namespace);
            for (RdfRuleProperty property : ruleProperties) {
                if (property != null) {
                    String indexingRulePropertyStorageArea = property.getStorageArea();
                    // A rule with no storage area applies to every selector. Otherwise it must
                    // match this selector's area, so a selector built with a null area skips every
                    // rule that names an area.
                    if (indexingRulePropertyStorageArea == null || indexingRulePropertyStorageArea.equals(storageArea)) {
                        if (property instanceof RdfSystemRuleProperty) {
                            //System or custom indexers
                            systemIndexers.put(property.getPredicate(), property.getObject());
                        } else {
                            //User defined indexers
                            indexers.put(property.getPredicate(), property.getObject());
                        }
                    }
                }
            }
            // The namespace is marked even when no rules came back, so an empty namespace is not
            // queried again.
            knownNamespace.add(namespace);
        }

        public Log getLog() {
            return AbstractResourceIndexer.this.getLog();
        }

        public RDFNode getObject() {
            return null;
        }

        public Property getPredicate() {
            return null;
        }

        /**
         * Asks the rules service, found through the enclosing service, for the rules of one
         * namespace, scoped by this selector's application id and index.
         */
        public RdfRuleProperty[] getRdfRulePropertieByNS(String namespace) {
            IIndexingRulesService indexingRulesService = getService(IIndexingRulesService.class);
            return indexingRulesService.getRdfRulePropertieByNS(namespace, appId, index);
        }

        public Resource getSubject() {
            return null;
        }

        public boolean isSimple() {
            return false;
        }

        /**
         * Each enabled check looks up the flag for the exact predicate URI and otherwise falls
         * back to the foundation namespace's default entry. A flag of "all" or "rdf", or no flag
         * at all, keeps the statement; any other flag drops it. For example, if a predicate has no
         * entry and the default maps to "none", test returns false. Surviving statements then face
         * the literal length check.
         */
        public boolean test(Statement s) {
            //Check user defined indexers
            if (checkRDFIndexingRules) {
                //following tag will always be added irrespectively of configuration of indexing rules
                if (!knownNamespace.contains("http://jazz.net/xmlns/foundation/1.0/")) { //$NON-NLS-1$
                    // The fallback key belongs to the foundation namespace, so that namespace must
                    // be loaded before any fallback lookup can find it.
                    addNamespaceIndexers("http://jazz.net/xmlns/foundation/1.0/"); //$NON-NLS-1$
                }

                Property predicate = s.getPredicate();
                String namespace = predicate.getNameSpace();
                if (!knownNamespace.contains(namespace)) {
                    addNamespaceIndexers(namespace);
                }

                String indexerFlag = indexers.get(predicate.getURI());
                if (indexerFlag == null) {
                    indexerFlag = indexers.get("http://jazz.net/xmlns/foundation/1.0/default"); //$NON-NLS-1$
                }
                if (indexerFlag != null) {
                    // When system rules are also checked, a rejecting user flag does not end the
                    // test; the system rules below decide instead.
                    if (!indexerFlag.equals("all") && !indexerFlag.equals("rdf") && !checkSystemIndexingRules) { //$NON-NLS-1$ //$NON-NLS-2$
                        return false;
                    }
                }
            }

            //Check system or custom defined filters
            if (checkSystemIndexingRules) {
                //following tag will always be added irrespectively of configuration of indexing rules
                if (!knownNamespace.contains("http://jazz.net/xmlns/foundation/1.0/")) { //$NON-NLS-1$
                    addNamespaceIndexers("http://jazz.net/xmlns/foundation/1.0/"); //$NON-NLS-1$
                }

                Property predicate = s.getPredicate();
                String namespace = predicate.getNameSpace();
                if (!knownNamespace.contains(namespace)) {
                    addNamespaceIndexers(namespace);
                }

                String indexerFlag = systemIndexers.get(predicate.getURI());
                if (indexerFlag == null) {
                    indexerFlag = systemIndexers.get("http://jazz.net/xmlns/foundation/1.0/default"); //$NON-NLS-1$
                }
                if (indexerFlag != null) {
                    if (!indexerFlag.equals("all") && !indexerFlag.equals("rdf")) { //$NON-NLS-1$ //$NON-NLS-2$
                        return false;
                    }
                }
            }

            // Only literals are measured, by the character count of their lexical form. With a
            // limit of 256, a 257-character literal is dropped and a 256-character one is kept.
            RDFNode object = s.getObject();
            if (literalMaxLength > -1) {
                if (object.isLiteral()) {
                    Literal literal = (Literal) object;
                    if (literal.getLexicalForm().length() > literalMaxLength) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Add a namespace statement to the model for every resource that carries an indexer or a
     * system indexer property.
     * 
     * @param model
     */
    private void addNamespaceStatements(Model model) {
        // New statements collect in a separate model and are added at the end, so the source model
        // is not changed while its iterators are open.
        Model newModel = RDFUtil.createFreshModel();

        final ResIterator matchingJazzNamespaces = model.listResourcesWithProperty(model
                .createProperty(JFSConstants.JAZZ_INDEXER));
        while (matchingJazzNamespaces.hasNext()) {
            Resource next = matchingJazzNamespaces.nextResource();

            String namespace = next.getNameSpace();
            Statement namespaceStatement = newModel.createStatement(
                    next,
                    newModel.createProperty(JFSConstants.JAZZ_NAMESPACE),
                    namespace);
            newModel.add(namespaceStatement);
        }

        final ResIterator matchingJazzSystemNamespaces = model.listResourcesWithProperty(model
                .createProperty(JFSConstants.JAZZ_SYSTEM_INDEXER));
        while (matchingJazzSystemNamespaces.hasNext()) {
            Resource next = matchingJazzSystemNamespaces.nextResource();

            String namespace = next.getNameSpace();
            Statement namespaceStatement = newModel.createStatement(
                    next,
                    newModel.createProperty(JFSConstants.JAZZ_NAMESPACE),
                    namespace);
            // A resource that carries both the indexer and the system indexer property gets only
            // one namespace statement.
            if (!newModel.contains(namespaceStatement)) {
                newModel.add(namespaceStatement);
            }
        }

        model.add(newModel);
    }

    /**
     * Empties both rule caches in the rules service, so later lookups fetch the rules again.
     */
    protected void clearTripleIndexingRulesCache(IndexingContext indexingContext) {
        IIndexingRulesService indexingRulesService = indexingContext.getIndexingRulesService();
        indexingRulesService.clearXmlIndexDescriptionsCache();
        indexingRulesService.clearRdfRulePropertiesCache();
    }

    /**
     * Close the input stream.
     * 
     * @param input
     */
    protected void close(InputStream input) {
        // Null is accepted because the read methods call this from finally blocks, which also run
        // when the stream was never opened.
        if (input == null) {
            return;
        }
        try {
            input.close();
        } catch (java.io.IOException e) {
            // ignore
        }
    }

    /**
     * Does nothing by default; an RDF indexer collects no text fields unless a subclass overrides
     * this.
     */
    public void collectFields(IResource resource, int flags, IndexingContext indexingContext,
            IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int index,
            String appId, boolean isPrivate) {
    }

    protected void collectRdfIndexingRuleStatements(Model model, int flags, IndexingContext indexingContext,
            ModelCollector modelCollector, int index, String appId) {
        // Add jfs namespace mappings unless F_NO_SCHEMA is set
        if (((flags & F_NO_SCHEMA) == 0) && RDFIndexingRuleModel.isRDFIndexingRuleModel(model)) {
            // Namespace statements go into the model itself before it is handed to the collector,
            // so they are filtered and indexed like the other statements.
            addNamespaceStatements(model);
        }

        // Both rule checks are off and the storage area is null, so this selector filters only by
        // literal length.
        modelCollector.add(
                model,
                new RDFPropertySelector(indexingContext, false, index, appId, null));
    }

    @Override
    public boolean isRDFIndexer() {
        return true;
    }

    @Override
    public boolean isTextIndexer() {
        return false;
    }

    /**
     * Picks a different message for runtime and checked exceptions, binds it to the resource URI
     * and logs it as a warning with the stack trace.
     */
    protected void logException(IResource resource, Exception e) {
        String message;
        if (e instanceof RuntimeException) {
            message = Messages.getServerString("AbstractResourceIndexer.RuntimeExceptionDuringIndexing"); //$NON-NLS-1$
        } else {
            message = Messages.getServerString("AbstractResourceIndexer.ExceptionDuringIndexing"); //$NON-NLS-1$
        }

        getLog().warn(NLS.bind(message, resource.getUri()), e);
    }

    public void postDelete(IResource resource, IndexingContext indexingContext) {
    }

    /**
     * Read a resource as n-triples and return the resulting model.
     * 
     * @param resource
     * 
     * @throws IOException
     */
    public Model readNTriples(IResource resource, IndexingContext context, IndexingProblemHandler problemHandler)
            throws IOException {
        InputStream input = null;
        try {
            // Relative URIs in the content resolve against the resource's front-side URI, and the
            // content's declared character encoding is passed to the parser.
            String baseURI = context.frontsideResourceURI(resource.getUri());

            input = context.contentAsInputStream(resource);
            String encoding = resource.getContent().getCharacterEncoding();

            // When there is no problem handler, no error handler is passed to the parser.
            return RDFUtil.readNTriples(input, baseURI, encoding, problemHandler == null ? null
                    : new IndexingRDFErrorHandler(problemHandler));
        } finally {
            close(input);
        }
    }

    /**
     * Read a resource as RDF/XML and return the resulting model.
     * 
     * @param resource
     * @throws SAXException
     * @throws ParserConfigurationException
     * 
     * @throws IOException
     */
    public Model readRdfXml(IResource resource, IndexingContext context, IndexingProblemHandler problemHandler)
            throws ParserConfigurationException, SAXException, IOException {
        InputStream input = null;
        // The XML reader is borrowed from the pool before the try block, so a failure inside the
        // block still returns it. If borrowing itself fails, there is nothing to return.
        XMLReader reader = context.getReaderPool().getReader();
        try {
            String baseURI = context.frontsideResourceURI(resource.getUri());

            input = context.contentAsInputStream(resource);
            String encoding = resource.getContent().getCharacterEncoding();

            return RDFUtil.readRDFXml(input, baseURI, encoding, reader, problemHandler == null ? null
                    : new IndexingRDFErrorHandler(problemHandler));
        } finally {
            // The reader goes back to the pool before the stream is closed, whether parsing
            // succeeded or threw.
            context.getReaderPool().returnReader(reader);
            close(input);
        }

    }

    /**
     * Read a resource as Turtle and return the resulting model.
     * 
     * @param resource
     * 
     * @throws IOException
     */
    public Model readTurtle(IResource resource, IndexingContext context, IndexingProblemHandler problemHandler)
            throws IOException {
        // Uses the same pattern as readNTriples: front-side base URI, the content's encoding, an
        // optional error handler, and the stream closed in finally.
        InputStream input = null;
        try {
            String baseURI = context.frontsideResourceURI(resource.getUri());

            input = context.contentAsInputStream(resource);

            String encoding = resource.getContent().getCharacterEncoding();

            return RDFUtil.readTurtle(input, baseURI, encoding, problemHandler == null ? null
                    : new IndexingRDFErrorHandler(problemHandler));
        } finally {
            close(input);
        }
    }
}
