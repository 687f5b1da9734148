/*
 * Holds the scope of a reindex request (indexers, storage areas, baselines and cluster node) and
 * converts it between RDF/XML and fields. The stream constructor parses XML into a Jena model and
 * fills the fields through initialize. The context-only constructor starts unrestricted, and
 * callers fill it through the setters. render writes the fields back as XML, prepending the
 * context's repository JPI to each stored name. Throughout, a null scope means unrestricted, while
 * an empty array means the request carried the literal "empty".
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ReindexRequest {

    /**
     * Null means no node restriction: render then omits the element and toString shows {all}. Only
     * a string literal sets it.
     */
    private String                   clusterNode;
    // Bit flags: 2 = query, 1 = search; 0 means all indexers
    private int                      indexScope;
    /**
     * Area names with the repository prefix stripped. Null means unrestricted; an empty array
     * means the "empty" marker was given, and render writes that marker back.
     */
    private String[]                 storageAreaScope;
    /**
     * Baseline names with the repository prefix stripped. Null and empty arrays have the same
     * meaning as for storageAreaScope.
     */
    private String[]                 baselineScope;
    
    private static final String      QUERY                 = "query";
    private static final String      SEARCH                = "search";
    /**
     * String literal used for dc:isPartOf and jazz:inBaseline to say the scope is explicitly
     * empty, as opposed to absent.
     */
    private static final String      EMPTY                 = "empty";

    /**
     * Read only by render, for the repository JPI that turns stored relative names back into full
     * resource URIs.
     */
    private       IndexingContext    context;
    
    /**
     * render writes this preamble, then one element per scope value, then REQUEST_FOOTER. It
     * declares the rdf, jazz and dc prefixes those elements use.
     */
    public  static final String      REQUEST_PREAMBLE      = "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n" //$NON-NLS-1$
                                                             + "<jazz:ReindexRequest \n" //$NON-NLS-1$
                                                             + "    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" \n" //$NON-NLS-1$
                                                             + "    xmlns:jazz=\"http://jazz.net/xmlns/foundation/1.0/\" \n" //$NON-NLS-1$
                                                             + "    xmlns:dc=\"http://purl.org/dc/terms/\" \n" //$NON-NLS-1$
                                                             + "    rdf:about=\"\"> \n"; //$NON-NLS-1$
    public static final String       REQUEST_FOOTER        = "</jazz:ReindexRequest> \n"; //$NON-NLS-1$
    
    /**
     * Leaves indexScope at 0 and the other scopes null, which is a request covering everything
     * until the setters narrow it.
     */
    public ReindexRequest(IndexingContext initContext) {
        context = initContext;
    }
    
    public ReindexRequest(InputStream inputStream, String charEncoding, IndexingContext xContext, String repositoryPrefix)
        throws SAXException, ParserConfigurationException, IOException
    {
        this(xContext);
        
        // Parse the XML into an RDF model
        XMLReader reader = xContext.getReaderPool().getReader();
        Model model;
        try {
            model = RDFUtil.readRDFXml(inputStream, JFSConstants.JAZZ_REINDEX_REQUEST, charEncoding, reader);
        } finally {
            xContext.getReaderPool().returnReader(reader);
        }
        // The model is closed after initialize whether it completes or throws
        // IllegalArgumentException.
        try {
            // Now initialize our internal variables
            initialize(model, JFSConstants.JAZZ_REINDEX_REQUEST, repositoryPrefix);
        } finally {
            model.close();
        }
    }
    
    public String [] getBaselineScope() {
        return baselineScope;
    }

    public String getClusterNode() {
        return clusterNode;
    }

    /**
     * A raw 0 is reported as both flags combined. The field itself stays 0, so render writes no
     * indexScope elements and toString shows {all}.
     */
    public int getIndexScope() {
        if (indexScope == 0)
            return IHttpIndexingService.S_QUERY | IHttpIndexingService.S_SEARCH;
        else
            return indexScope;
    }

    public String [] getStorageAreaScope() {
        return storageAreaScope;
    }

    /**
     * Walks every statement whose subject is subjectUri and dispatches on the predicate.
     * Predicates it does not know, non-string literals and unknown string values are skipped
     * without error.
     */
    private void initialize(Model model, String subjectUri, String repositoryPrefix)
    {
        // Subject of all statements that we are interested in
        Resource subject = model.createResource(subjectUri);
        // Rejects the input with IllegalArgumentException unless RDFUtil finds a single statement
        // typing the subject as a reindex request.
        if (!RDFUtil.hasOnlyOneMatchingStatement(
                 model, 
                 subject,
                 model.createProperty(JFSConstants.RDF_TYPE),
                 model.createResource(JFSConstants.JAZZ_REINDEX_REQUEST)))
        {
            throw new IllegalArgumentException(Messages.getClientString("ReindexRequest.InvalidReindexRequest")); //$NON-NLS-1$
        }
                
        // A null predicate and a null object act as wildcards, so every statement about the
        // subject is listed.
        StmtIterator iter = model.listStatements(subject, null, (RDFNode) null);
        // The lists stay null until a resource value is seen. This lets the end of the loop tell
        // "no values" apart from "only the empty marker", which the boolean flags record.
        ArrayList<String> areas = null;
        boolean hasEmptyArea = false;
        
        
        boolean hasEmptyBaseline = false;      
        ArrayList<String> baselineResources = null;
        try  {
            while (iter.hasNext())
            {
                Statement stmt = iter.next();
                String prop = stmt.getPredicate().toString();
                RDFNode object = stmt.getObject();
                
                if (JFSConstants.JAZZ_INDEX_SCOPE.equals(prop))
                {
                    if (object.isLiteral())
                    {
                        Literal literal = (Literal) object;
                        if (RDFUtil.isStringLiteral(literal))
                        {
                            String indexScopeAsString = literal.getString();
                            // Values are OR'd in, so a request naming both "query" and "search"
                            // ends with both bits set. Repeating a value changes nothing.
                            if (QUERY.equals(indexScopeAsString))
                                indexScope |= IHttpIndexingService.S_QUERY;
                            else if (SEARCH.equals(indexScopeAsString))
                                indexScope |= IHttpIndexingService.S_SEARCH;
                        }
                    }
                }
                else if (JFSConstants.DC_IS_PART_OF.equals(prop))
                {
                    if (object.isLiteral())  // Empty indication
                    {
                        Literal literal = (Literal) object;
                        if (RDFUtil.isStringLiteral(literal))
                        {
                            String partialResourceIDAsEmpty = literal.getString();
                            if (EMPTY.equals(partialResourceIDAsEmpty))
                            {
                                hasEmptyArea = true;
                            }
                        }
                    }
                    else if (object.isResource())
                    {
                        Resource resource = (Resource) object;
                        if (areas == null)
                            areas = new ArrayList<String>(3);
                        String name = resource.getURI();
                        // Each URI must start with repositoryPrefix. If it does not,
                        // IllegalArgumentException ends parsing. For example, prefix P and URI P +
                        // "areaA" store "areaA".
                        if (!name.startsWith(repositoryPrefix))
                            throw new IllegalArgumentException(NLS.bind(Messages.getServerString("ReindexRequest.URLMustBePrefixedByRepoURL1"),  //$NON-NLS-1$
                                                                            name, repositoryPrefix));
                        name = name.substring(repositoryPrefix.length());

                        // Duplicates after stripping are dropped, and first-seen order is kept.
                        if (!areas.contains(name))
                            areas.add(name);
                    }
                }
                else if (JFSConstants.JAZZ_IN_BASELINE.equals(prop))
                {
                    if (object.isLiteral())
                    {
                        Literal literal = (Literal) object;
                        if (RDFUtil.isStringLiteral(literal))
                        {
                            String baselineAsEmpty = literal.getString();
                            if (EMPTY.equals(baselineAsEmpty))
                                hasEmptyBaseline = true;
                        }
                    }
                    else if (object.isResource())
                    {
                        Resource resource = (Resource) object;
                        if (baselineResources == null)
                            baselineResources = new ArrayList<String>(3);
                        String name = resource.getURI();
                        // The same prefix rule as for storage areas applies: names are stored
                        // relative to repositoryPrefix, and any URI outside it aborts parsing.
                        if (!name.startsWith(repositoryPrefix))
                            throw new IllegalArgumentException(NLS.bind(Messages.getServerString("ReindexRequest.URLMustBePrefixedByRepoURL2"), //$NON-NLS-1$
                                                                            name, repositoryPrefix));
                        name = name.substring(repositoryPrefix.length());

                        if (!baselineResources.contains(name))
                            baselineResources.add(name);
                    }
                }
                else if (JFSConstants.JAZZ_CLUSTER_NODE_SCOPE.equals(prop))  // == Cluster Node
                {
                    if (object.isLiteral())
                    {
                        Literal literal = (Literal) object;
                        // If several cluster node literals are present, each one overwrites the
                        // last, so the one iterated last wins.
                        if (RDFUtil.isStringLiteral(literal))
                            clusterNode = literal.getString();
                    }
                }
            }
            
            // Resource values take precedence over the "empty" marker when both appear. If neither
            // appears, the field keeps its prior value, which is null for a freshly constructed
            // request.
            if (areas != null)
                storageAreaScope = areas.toArray(new String[areas.size()]);
            else if (hasEmptyArea)
                storageAreaScope = JFSConstants.EMPTY_STRING_ARRAY;
            
            if (baselineResources != null)
                baselineScope = baselineResources.toArray(new String[baselineResources.size()]);
            else if (hasEmptyBaseline)
                baselineScope = JFSConstants.EMPTY_STRING_ARRAY;           
        } finally {
            // Closed in finally so the iterator is released even when a prefix check throws
            // partway through.
            iter.close();
        }
    }
    
    /**
     * Writes to the stream in the same vocabulary initialize reads, so parsing the output with a
     * matching prefix gives back the same scopes.
     */
    public void render(PrintStream printStream) 
    {
        String repoJPI = context.getRepositoryJPI();

        printStream.append(REQUEST_PREAMBLE);
        
        // Tests the raw field rather than getIndexScope. A value of 0 therefore emits no
        // indexScope element, and reparsing yields 0 again, keeping "all indexers".
        if ((indexScope & IHttpIndexingService.S_QUERY) != 0)
            printStream.append("  <jazz:indexScope>").append(QUERY).append("</jazz:indexScope> \n"); //$NON-NLS-1$ //$NON-NLS-2$
        if ((indexScope & IHttpIndexingService.S_SEARCH) != 0)
            printStream.append("  <jazz:indexScope>").append(SEARCH).append("</jazz:indexScope> \n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Null writes nothing. A non-empty array writes one dc:isPartOf per name with repoJPI
        // prepended. The inner else pairs with the length test, so an empty array writes the
        // "empty" literal instead.
        if (storageAreaScope != null)
            if (storageAreaScope.length != 0)
                for (String storageAreaName : storageAreaScope)
                    printStream.append("  <dc:isPartOf rdf:resource=\"").append(repoJPI).append(storageAreaName).append("\"/> \n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            else
                printStream.append("   <dc:isPartOf>").append(EMPTY).append("</dc:isPartOf> \n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Baselines follow the same three cases as storage areas: null writes nothing, names are
        // written as resources, and an empty array writes the "empty" marker.
        if (baselineScope != null)
            if (baselineScope.length != 0)
                for (String baseline : baselineScope)
                    printStream.append("  <jazz:inBaseline rdf:resource=\"").append(repoJPI).append(baseline).append("\"/> \n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            else
                printStream.append("  <jazz:inBaseline>").append(EMPTY).append("</jazz:inBaseline> \n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The node name is appended as element text, and no element is written when it is
        // unrestricted.
        if (clusterNode != null)
            printStream.append("  <jazz:clusterNode>").append(clusterNode).append("</jazz:clusterNode> \n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        printStream.append(REQUEST_FOOTER);
    }
    
    public void setBaselineScope(String[] baselineScope) {
        this.baselineScope = baselineScope;
    }

    public void setClusterNode(String clusterNode) {
        this.clusterNode = clusterNode;
    }

    public void setIndexScope(int indexScope) {
        this.indexScope = indexScope;
    }

    public void setStorageAreaScope(String[] storageAreaScope) {
        this.storageAreaScope = storageAreaScope;
    }

    /**
     * Builds a one-line summary for logging. Unset scopes print as {all}, while an empty array
     * prints as {}, keeping the two cases apart.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("ReindexRequest");  //$NON-NLS-1$
        
        // ================ Indexers =============
        if (indexScope == 0)
            sb.append("[indexers={all}]"); //$NON-NLS-1$
        else
        {
            sb.append("[indexers={"); //$NON-NLS-1$
            int count = 0;
            
            if ((indexScope & IHttpIndexingService.S_QUERY) != 0) {
                // The post-increment puts a comma only before the second name, so both bits give
                // "[indexers={query,search}]".
                if (count++ > 0) sb.append(',');
                sb.append(QUERY);
            }
            if ((indexScope & IHttpIndexingService.S_SEARCH) != 0) {
                if (count++ > 0) sb.append(',');
                sb.append(SEARCH);
            } 
            sb.append("}]"); //$NON-NLS-1$
        }

        // ================ Cluster Node =============
        if (clusterNode == null)
            sb.append("[clusterNode={all}]"); //$NON-NLS-1$
        else
        {
            sb.append("[clusterNode={");     //$NON-NLS-1$
            sb.append(clusterNode);
            sb.append("}]");                 //$NON-NLS-1$
        }
        
        // ================ Storage Area IDs ===================
        if (storageAreaScope != null)
        {
            sb.append("[storageAreas={");    //$NON-NLS-1$
            // Names are joined with commas. For example, {"a","b"} prints "[storageAreas={a,b}]".
            for (int i=0; i<storageAreaScope.length; i++)
            {
                if (i > 0) sb.append(',');
                String areaID = storageAreaScope[i];
                sb.append(areaID);
            }
            sb.append("}]");                 //$NON-NLS-1$
        }
        else
            sb.append("[storageAreas={all}]"); //$NON-NLS-1$
        

        // ============== BaseLines ====================
        if (baselineScope != null)
        {
            sb.append("[baselines={");    //$NON-NLS-1$
            for (int i=0; i<baselineScope.length; i++)
            {
                if (i > 0) sb.append(',');
                String baseline = baselineScope[i];
                sb.append(baseline);
            }
            sb.append("}]");                 //$NON-NLS-1$
        }
        else
            sb.append("[baselines={all}]"); //$NON-NLS-1$
        
        return sb.toString();
    }

}
