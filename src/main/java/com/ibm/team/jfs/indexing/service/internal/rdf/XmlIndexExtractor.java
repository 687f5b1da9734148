package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.xml.xtree.XPathContext;
import com.ibm.team.jfs.app.xml.xtree.XmlForestStack;
import com.ibm.team.jfs.app.xml.xtree.XmlPath;
import com.ibm.team.jfs.app.xml.xtree.XmlTreeNode;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.XmlRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that indexes one document. Each startElement pushes one entry onto xpathContext,
 * forest, matchStack, attrMatchStack and currentElementContent, and endElement pops one from each,
 * so the stacks stay in step with element depth.
 */
public class XmlIndexExtractor extends DefaultHandler {

    private XPathContext             xpathContext  = new XPathContext();
    private XmlSchemaProvider        schemaProvider = null;
    private Stack<StringBuffer>      currentElementContent = new Stack<StringBuffer>();
    private Set<String>              knownNamespace = new HashSet<String>();
    private XmlForestStack           forest = new XmlForestStack();
    private Stack<List<XmlTreeNode>> matchStack = new Stack<List<XmlTreeNode>>();
    private Stack<List<XmlTreeNode>> attrMatchStack = new Stack<List<XmlTreeNode>>();
    private Map<String, XmlPathIndexer> pathNameToIndexer = new HashMap<String, XmlPathIndexer>();
    private Model                    model = RDFUtil.createFreshModel();
    /**
     * Set by the first element only and never reset, so an instance serves a single parse.
     */
    private boolean                  indexedRootElement = false;
    IResource                      resource;
    private String                   appId;
    private IndexingContext          context;
    private IResourceIndexer resourceIndexer;
    private IndexingProblemHandler   problemHandler;
    private int                      index;
    
    
    /**
     * Interface for arcane callbacks to the schema from this
     * document instance scanner.
     *  
     */
    public interface XmlSchemaProvider {

        /**
         * Get the XML document index descriptions registered for a namespace.
         * @param ns
         * @param appId
         * @param repositoryJPI
         * @param index
         * @return the index descriptions available for the namespace.
         */
        public XmlIndexDescription[] getXmlIndexDescriptionsByNS(String ns, String appId, String repositoryJPI, int index);
        
        public Log getLog();
        
        public List<String> getSystemLocalNames();

        public IRepositoryItemService getItemService();
     }

    
    
    /**
     * index and appId are passed through unchanged to every rule lookup.
     */
    public XmlIndexExtractor(XmlSchemaProvider schemaProvider, IResource resource, IndexingContext context, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler, int index, String appId) {
        this.schemaProvider = schemaProvider;
        this.resource = resource;
        this.appId = appId;
        this.context = context;
        this.resourceIndexer = resourceIndexer;
        this.problemHandler = problemHandler;
        this.index = index;
    }
    
    /**
     * Given a namespace, ensure that the indexes associated with
     * that namespace are 'on the forest'. 
     * @param ns
     */
    public void addNamespaceIndexes(String ns) {
        XmlIndexDescription[] indexDescs = schemaProvider.getXmlIndexDescriptionsByNS(ns, appId, context.getRepositoryJPI(), index);
        for (XmlIndexDescription idx : indexDescs) {
            if (null != idx) {
                String type = idx.getOnlyForType();
                // A null or empty only-for-type applies the description to every content type.
                // Otherwise the resource's content type must match it.
                if (null != type && !"".equals(type) && !ContentTypes.isContentTypeMatch(resource.getContentType(), type)) {
                    continue; // type does not match
                }
                XmlRuleProperty[] properties = idx.getProperties();
                /* grow a tree. */
                List<XmlPath> xpathRoots = new ArrayList<XmlPath>();
                for (XmlRuleProperty nextRule : properties) {
                    if (null != nextRule) {
                        XmlPathIndexer pathIdx = XmlPathIndexer.newIndexer(this, idx, nextRule, resourceIndexer, problemHandler);
                        XmlPath path = pathIdx.getFirstMatchingRule();
                        xpathRoots.add(path);
                        // Indexers are keyed by path alternate name. A later rule with the same
                        // name replaces the earlier indexer.
                        pathNameToIndexer.put(path.getAlternateName(), pathIdx);
                    }
                }
                forest.graft(xpathRoots);
            }
        }
        // Recorded even when no description applied, so each namespace is looked up at most once
        // per document.
        knownNamespace.add(ns);
    }

    
    /**
     * SAX Handler call-back for text in the document. Append that text to
     * the current element information for the node in question.
     *
     * @param ch Characters
     * @param start Offset of characters
     * @param length Number of characters
     * @exception SAXException I avoid using this, but NBD
     *            if this exception gets thrown, it'll
     *            propagate down and out from parse
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text may arrive in several chunks per element. Each chunk goes only to the innermost
        // open element, so a parent's value excludes its children's text.
        char[] val = new char[length];
        System.arraycopy(ch, start, val, 0, length);
        currentElementContent.peek().append(val);
    }
    
   private void contextProcessing(XmlTreeNode currentNode, Attributes attributes) {
        String xmlBase = getXmlBase(attributes);

        // Only the root element falls back to the resource URI. Nested elements without xml:base
        // push null.
        if (xmlBase == null && !indexedRootElement) {
            // First time here, the containing resource is the "base"
            xmlBase = context.frontsideResourceURI(resource.getUri());
        }

        xpathContext.push(currentNode.toString(), xmlBase);

    }
    
    /**
     * Reflects the element being processed, so it is meaningful only inside SAX callbacks.
     */
    String currentXmlBase() {
        return xpathContext.currentXmlBase();
    }
    
    String xpathToCurrent() {
        return xpathContext.currentPath();
    }
    
    public void endElement(String uri, String localName, String name) {
        // The popped text holds only this element's direct character data.
        List<XmlTreeNode> elementMatches = matchStack.pop();
        String value = currentElementContent.pop().toString();
        for(XmlTreeNode match: elementMatches) {
            if(match.isMatch()) {
                for(String pathAlternateName: match.getNames()) {
                    XmlPathIndexer pathIndexer = pathNameToIndexer.get(pathAlternateName);
                    pathIndexer.endElement(pathAlternateName, uri, localName, value);
                }
            }
        }
        // Attribute matches are notified at element end with the element's text, not the attribute
        // value.
        for(XmlTreeNode match: attrMatchStack.pop()) {
            if(match.isMatch()) {
                for(String pathAlternateName: match.getNames()) {
                    XmlPathIndexer pathIndexer = pathNameToIndexer.get(pathAlternateName);
                    pathIndexer.endElement(pathAlternateName, uri, localName, value);
                }
            }
        }
        // Popped only after the indexers have run, so currentXmlBase() and xpathToCurrent() still
        // describe this element during their callbacks.
        forest.pop();
        xpathContext.pop();
    }

    public Model getIndex() {
        return model;
    }

    public IndexingContext getIndexingContext() {
        return context;
    }

    Log getLog() {
        return schemaProvider.getLog();
    }


    List<String> getSystemLocalNames() {
        return schemaProvider.getSystemLocalNames();
    }

    /**
     * The xml:base treatment of SAX parsers varies, so both the
     * namespaced and the literal attribute name are checked.
     *
     * @param attributes
     * @return null or the value of xml:base (the actual attribute
     * not dependent upon any namespace treatment)
     */
    private String getXmlBase(Attributes attributes) {
        // The namespaced lookup runs first; the literal qname covers parsers that do not report
        // xml namespace URIs.
        String xmlBase = attributes.getValue("http://www.w3.org/XML/1998/namespace", "base"); //$NON-NLS-1$ //$NON-NLS-2$
        if (null == xmlBase) {
            xmlBase = attributes.getValue("xml:base"); //$NON-NLS-1$
        }
        return xmlBase;
    }
   
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        List<XmlTreeNode> matchedNodes = null;
        XmlTreeNode currentNode = new XmlTreeNode(localName, uri);
        // xml:base context push
        contextProcessing(currentNode, attributes);
        
        if (!indexedRootElement) {
            indexedRootElement = true;
            // If the root element is in a namespace,
            // declare the resource an instance of the
            // root element type given by its namespace
            // (one rdf:type triple).
            Model osm = getIndex();
            Resource rootResource = osm.createResource(context.frontsideResourceURI(resource.getUri().toString()));
            String ns = currentNode.getNamespace();
            if (!"".equals(ns)) { //$NON-NLS-1$
                try {
                    URI ns_uri = new URI(
                        (!ns.endsWith("/") && !ns.endsWith("#")) ? (ns + "#" + currentNode.getNodeName()) : (ns + currentNode.getNodeName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // A relative result adds no rdf:type triple.
                    if (ns_uri.isAbsolute()) {
                        osm.add(
                            rootResource,
                            osm.createProperty(JFSConstants.RDF_TYPE),
                            osm.createResource(ns_uri.toString()));
                    }
                } catch (URISyntaxException fake) { /* NBD - malformed uri */}
            }
        }
        
        if (null == forest.getDocumentRoot()) {
            forest.setDocumentRoot(currentNode);
        }

        // Elements with no namespace never trigger a rule lookup.
        if (uri.length() > 0) {
            /*
             * Check for a new namespace being used within the scope of this
             * document?
             */
            if (!knownNamespace.contains(uri)) {
                /* unknown namespace - load its indexes */
                addNamespaceIndexes(uri);
            }
        }
        
        /* Okay. We have some xpath roots - is this node one of them? */
        if (matchStack.size() == 0) {
            // The stack is empty only at the root, which is matched with no parent nodes.
            matchedNodes = forest.matches(null, currentNode);
        } else {
            matchedNodes = forest.matches(matchStack.peek(), currentNode);
        }
        
        List<XmlPath> allNewPaths = new ArrayList<XmlPath>();
        
        // send the match event, and gather all the newly matched paths
        for(XmlTreeNode matchedNode: matchedNodes) {
            if(matchedNode.isMatch()) {
                for(String pathAlternateName: matchedNode.getNames()) {
                    XmlPathIndexer pathIndexer = pathNameToIndexer.get(pathAlternateName);
                    // An indexer can return new paths rooted at this element. They are mapped to
                    // the same indexer and pushed onto the forest so descendants can match them.
                    List<XmlPath> newPaths = pathIndexer.startElement(pathAlternateName, localName, uri, attributes);
                    for(XmlPath newPath: newPaths) {
                        pathNameToIndexer.put(newPath.getAlternateName(), pathIndexer);
                    }
                    allNewPaths.addAll(newPaths);
                }
            }
        }
        
        // Update the tree with new and pending paths
        matchedNodes = forest.push(allNewPaths, matchedNodes, currentNode);
        matchStack.push(matchedNodes);
        
        // do the same process for all attributes
        List<XmlTreeNode> allAttrMatches = new ArrayList<XmlTreeNode>();
        for (int a = 0; a < attributes.getLength(); a++) {
            // collect all the attribute matches, push them on the stack
            String attrNamespace = attributes.getURI(a);
            // Unprefixed attributes are matched in their element's namespace.
            if(attrNamespace.equals("")) {
                attrNamespace = uri;
            }
            XmlTreeNode newAttrNode = new XmlTreeNode("@" + attributes.getLocalName(a), attrNamespace);
            // paths we're working with might not have world-ish static knowledge about their namespace
            if (!knownNamespace.contains(attrNamespace)) {
                addNamespaceIndexes(attributes.getURI(a));
            }
            // Matched against this element's pushed nodes, so attribute steps act as children of
            // the element.
            List<XmlTreeNode> attrMatches = forest.matches(matchedNodes, newAttrNode);
            allAttrMatches.addAll(attrMatches);
            
            // send the match attribute events
            for(XmlTreeNode attrMatch: attrMatches) {
                if(attrMatch.isMatch()) {
                    for(String pathAlternateName: attrMatch.getNames()) {
                        XmlPathIndexer pathIndexer = pathNameToIndexer.get(pathAlternateName);
                        pathIndexer.matchAttribute(pathAlternateName, 
                                                   attributes.getLocalName(a), 
                                                   attributes.getQName(a), 
                                                   attributes.getURI(a), 
                                                   attributes.getValue(a));
                    }
                }
            }
        }
        // One list is pushed for every element, even when empty, so endElement's pop stays
        // balanced.
        attrMatchStack.push(allAttrMatches);
        
        currentElementContent.push(new StringBuffer());
    } 
}
