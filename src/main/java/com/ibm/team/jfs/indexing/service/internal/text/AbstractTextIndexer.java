/*
 * Base class for text indexers that turn a resource into Lucene fields in a FieldCollector rather
 * than RDF statements. addResourceProperties writes the system fields (uri, front-side URI,
 * format, app, context, storage area), scaled down by the storage area's system index scope.
 * collectTextIndexingRuleFields also detects whether the resource is itself an XML or RDF text
 * indexing rule and records its specification as numbered stored fields. RDFTextPropertySelector
 * lets Jena filter statements down to those whose predicate a text indexer should handle, loading
 * rules per namespace on demand. IndexingErrorHandler reports SAX parse errors through the problem
 * handler.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Selector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.rdf.AbstractResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.rdf.ModelCollector;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.indexing.service.internal.schema.IndexingRuleModel;
import com.ibm.team.jfs.indexing.service.internal.schema.RDFIndexingRuleModel;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.Field;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class AbstractTextIndexer
   extends AbstractResourceIndexer
{
   /**
    * SAX error handler that reports errors and fatal errors to the problem handler with the
    * enclosing indexer as the source, and drops warnings.
    */
   protected class IndexingErrorHandler implements ErrorHandler {

      /**
       * Creates a new instance of <code>IndexingErrorHandler</code>.
       * @param problemHandler the problem handler
       */
      public IndexingErrorHandler(IndexingProblemHandler problemHandler) {
         this.problemHandler = problemHandler;
      }

      /**
       * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
       */
       @Override
       public void error(SAXParseException exception) throws SAXException {
           // Whether parsing goes on after this depends on whether handleSyntaxError throws,
           // because an exception thrown here ends the SAX parse.
           problemHandler.handleSyntaxError(AbstractTextIndexer.this, exception);
      }

      /**
       * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
       */
       @Override
       public void fatalError(SAXParseException exception) throws SAXException {
           problemHandler.handleSyntaxError(AbstractTextIndexer.this, exception);
      }

      /**
       * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
       */
      @Override
      public void warning(SAXParseException exception) throws SAXException {
          // ignore
      }

      /**
       * Set once by the constructor; every error and fatal error goes to this handler.
       */
      private IndexingProblemHandler  problemHandler;
   }

   /**
    * Jena selector that decides, for each statement, whether its predicate is meant for a text
    * indexer. Rules come from the indexing rules service for this app, live index and storage
    * area, and are cached per namespace in this instance, so one selector should serve one
    * indexing pass.
    */
   protected class RDFTextPropertySelector implements Selector
   {
      public RDFTextPropertySelector(IIndexingRulesService indexingRulesService,
                                     String appId,
                                     int liveIndex,
                                     String storageArea) {
         this.indexingRulesService = indexingRulesService;
         this.appId = appId;
         this.liveIndex = liveIndex;
         this.storageArea = storageArea;
      }

      /* (non-Javadoc)
       * @see com.hp.hpl.jena.rdf.model.Selector#getPredicate()
       */
      public Property getPredicate() {
         // Null subject, predicate and object mean no fixed constraint, so every statement is a
         // candidate and the choice rests only on test.
         return null;
      }

      /* (non-Javadoc)
       * @see com.hp.hpl.jena.rdf.model.Selector#getObject()
       */
      public RDFNode getObject() {
         return null;
      }

      /* (non-Javadoc)
       * @see com.hp.hpl.jena.rdf.model.Selector#getSubject()
       */
      public Resource getSubject()
      {
         return null;
      }

      /* (non-Javadoc)
       * @see com.hp.hpl.jena.rdf.model.Selector#isSimple()
       */
      public boolean isSimple()
      {
         // Returning false makes Jena call test for each candidate statement instead of matching
         // only on subject, predicate and object.
         return false;
      }

      /* (non-Javadoc)
       * @see com.hp.hpl.jena.rdf.model.Selector#test(com.hp.hpl.jena.rdf.model.Statement)
       */
      public boolean test(Statement s)
      {
         // The foundation namespace is loaded first because the fallback entry for predicates
         // without their own rule is stored under that namespace.
         if (!knownNamespace.contains("http://jazz.net/xmlns/foundation/1.0/")) {
            addNamespaceIndexers("http://jazz.net/xmlns/foundation/1.0/");
         }
         Property predicate = s.getPredicate();
         String nsUri = predicate.getNameSpace();
         
         // Rules for a namespace are fetched only the first time one of its predicates is seen;
         // the set also records namespaces that yielded no rules, so they are not queried again.
         if (!knownNamespace.contains(nsUri)) {
            addNamespaceIndexers(nsUri);
         }
         
         // A rule for the exact predicate URI wins; otherwise the foundation default entry
         // applies. For example, with no rule for the predicate and a default of "text", the
         // statement is accepted.
         String indexer = indexers.get(predicate.getURI());
         if (indexer == null) {
            indexer = indexers.get("http://jazz.net/xmlns/foundation/1.0/default");
         }

         // if indexer == null, don't know anything at all go ahead
         if (indexer != null) {
            // Only the values "all" and "text" select text indexing; a rule naming any other
            // indexer rejects the statement.
            if (indexer.equals("all") || indexer.equals("text")) {
               return true; // there is a text indexer, so a text indexer is called
            } else {
               // there is another indexer so don't call a text indexer
               return false;
            }
         }
         // With neither a predicate rule nor a default, every statement is accepted.
         return true;
      }

      /**
       * Copies the text RDF rules of one namespace into the predicate-to-indexer map. Without a
       * rules service, or for a null or empty namespace, nothing is loaded, but the namespace is
       * still marked known.
       */
      public void addNamespaceIndexers(String nsUri) {
         if (indexingRulesService != null) {
            if (nsUri != null && ! nsUri.equals("")) {
               RdfRuleProperty[] rdfRuleProperties = indexingRulesService.getTextRdfRuleProperties(nsUri, appId, liveIndex);
               for (RdfRuleProperty rdfRuleProperty : rdfRuleProperties) {
                  String ruleStorageArea = rdfRuleProperty.getStorageArea();
                  // A rule with no storage area applies everywhere; one with a storage area
                  // applies only when it equals this selector's storage area.
                  if (ruleStorageArea == null || ruleStorageArea.equals(storageArea)) {
                     String predicate = rdfRuleProperty.getPredicate();
                     String indexer = rdfRuleProperty.getObject();
                     // If several matching rules name the same predicate, the one returned last by
                     // the service is kept.
                     indexers.put(predicate,indexer);
                  }
               }
            }
         }
         knownNamespace.add(nsUri);
      }

      public Log getLog() {
         return AbstractTextIndexer.this.getLog();
      }

      private IIndexingRulesService indexingRulesService;

      private String appId;
      private int liveIndex;
      /**
       * Maps predicate URIs, and the foundation default entry, to the indexer name taken from the
       * rule object.
       */
      private Map<String,String> indexers = new HashMap<String, String>();
      private String storageArea;

      /**
       * Namespaces already handed to addNamespaceIndexers, whether or not they produced rules.
       */
      private Set<String>  knownNamespace = new HashSet<String>();
   }

    /**
     * Field names whose values are kept as exact tokens, including every field
     * addResourceProperties writes with Field.Index.NOT_ANALYZED. The set is public, static and
     * filled once when the class loads.
     */
    public static HashSet<String> NOT_ANALYZED_FIELDS = new HashSet<String>();
    static {
        NOT_ANALYZED_FIELDS.add("uri");
        NOT_ANALYZED_FIELDS.add("frontSideUri");
        NOT_ANALYZED_FIELDS.add("format");
        NOT_ANALYZED_FIELDS.add(JFSConstants.JAZZ_APP_ID);
        NOT_ANALYZED_FIELDS.add(JFSConstants.JAZZ_RESOURCE_CONTEXT);
        NOT_ANALYZED_FIELDS.add(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID);
        NOT_ANALYZED_FIELDS.add("storageArea");
        NOT_ANALYZED_FIELDS.add("isPartOf");
        NOT_ANALYZED_FIELDS.add("baselineDescription");
        NOT_ANALYZED_FIELDS.add("reference");
    }

    /**
     * Replaces each '_' with "AA" and each '-' with "BB", so the result holds neither character.
     * For example "_x-1" becomes "AAxBB1".
     */
    public static String uuidSafe(String str) {
    	String result = str.replace("_", "AA");
    	result = result.replace("-", "BB");
    	return result;
    }

   /**
    * Text indexers contribute fields, not statements, so the base version adds nothing to the
    * model collector; a subclass may override it.
    */
   @Override
   public void collectStatements(IResource resource, int flags, IndexingContext context, ModelCollector modelCollector, int index, String appId, 
           boolean isPrivate) {
		// By default, text indexer doesn't do this
		// Override to do real work
	}
   
   /**
    * Clears both the text rule property cache and the text RDF rule property cache of the
    * context's rules service together.
    */
   protected void clearTextIndexingRulesCache(IndexingContext indexingContext) {
      final IIndexingRulesService indexingRulesService = indexingContext.getIndexingRulesService();
      indexingRulesService.clearTextRulePropertiesCache();
      indexingRulesService.clearTextRdfRulePropertiesCache();
   }

   @Override
   public boolean isRDFIndexer() {
      return false;
   }

   @Override
   public boolean isTextIndexer() {
      return true;
   }

   /**
    * Adds the indexing rule specification when the resource is one, then the system fields. The
    * XML rule check runs first, so an RDF rule check happens only for a model that is not an XML
    * rule.
    */
   protected void collectTextIndexingRuleFields(Model rdfResult,
		                                        FieldCollector fieldCollector,
		                                        IResource resource,
		                                        IndexingContext indexingContext,
                                                String appId)
   {
      // first check if it is indexing rule
       if (IndexingRuleModel.isIndexingRuleModel(rdfResult, resource.getUri(), indexingContext)) {
         // it is an xml file with indexing rule content
         IndexingRuleModel indexingRuleModel = new IndexingRuleModel(rdfResult, resource.getUri(), indexingContext);
         addXmlTextIndexSpecification(fieldCollector, indexingRuleModel);
       }
       else if (RDFIndexingRuleModel.isRDFIndexingRuleModel(rdfResult)) {
          // may be an RDF indexing rule
          RDFIndexingRuleModel rdfIndexingRuleModel= new RDFIndexingRuleModel(rdfResult);
          // An RDF rule model without a namespace list adds no rule fields.
          if (rdfIndexingRuleModel.getNamespaces() != null) {
             addRdfTextIndexSpecification(fieldCollector, rdfIndexingRuleModel);
          }
       }
      // The system fields are added for every resource, rule or not.
      addResourceProperties(resource, fieldCollector, indexingContext, appId);
   }

   /**
    * Adds the system fields to the default document of the collector, each flagged as a system
    * property. uri, frontSideUri, the app id when not null, and the context id when present are
    * always written; format, resource context, storageArea and isPartOf are written only when all
    * system properties are enabled.
    */
   protected void addResourceProperties(IResource resource,
		                                FieldCollector fieldCollector,
		                                IndexingContext indexingContext,
                                        String appId)
   {
      String contentType = resource.getContentType();
      String uri = resource.getUri();
      // Stays true for a resource in an application storage area, or when bit value 1 is set in
      // the storage area's system index scope; for example a scope of 2 outside an application
      // storage area turns it false.
      boolean addAllSystemProperties = true;

      String storageAreaPrefix = indexingContext.storageAreaPrefix(uri);
      StorageAreaDescription sad = indexingContext.getStorageAreaDescription(storageAreaPrefix);
      // bit 1 of the system index scope enables all system properties
      if (!resource.isApplicationStorageArea() && (sad.getSystemIndexScope() & 1) == 0) {
    	  addAllSystemProperties = false;
      }

      // The same content type is used for the format field, which lowercases it and removes '/',
      // '-', '.' and '+', so "application/vnd.ms-excel" becomes "applicationvndmsexcel".
      getLog().debug("Lucene add: " + uri + " ct:" + contentType);

      fieldCollector.addField(new Field("uri", uri, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
      String frontUri = indexingContext.frontsideResourceURI(uri);
      fieldCollector.addField(new Field("frontSideUri", frontUri, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
      // change the content type: image/jpeg -> imagejpeg
      if (addAllSystemProperties)
    	  fieldCollector.addField(new Field("format", contentType.toLowerCase().replaceAll("[/\\-\\.\\+]", ""), Field.Store.YES, Field.Index.NOT_ANALYZED), true);
      // A null app id leaves the app field out instead of storing an empty value.
      if (appId != null) {
         fieldCollector.addField(new Field(JFSConstants.JAZZ_APP_ID, appId, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
      }

      if (addAllSystemProperties) {
	      String resourceContextStoreInfo = indexingContext.getContextJPI(resource);
	      if (resourceContextStoreInfo != null) {
	         // add the context given in the resource
	         fieldCollector.addField(new Field(JFSConstants.JAZZ_RESOURCE_CONTEXT, resourceContextStoreInfo, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
	      }
      }

      // The context id is written regardless of the system index scope, unlike the resource
      // context above.
      String contextIdUUID = indexingContext.getContextID(resource);
      if (contextIdUUID != null)
      {
    	 // The id passes through uuidSafe and then lowercase, so "_Ab-C" becomes "AAAbBBC" and
    	 // then "aaabbbc".
    	 String jazzResourceContextId = uuidSafe(contextIdUUID).toLowerCase();
         fieldCollector.addField(new Field(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID, jazzResourceContextId, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
   	  }
      if (addAllSystemProperties) {
    	  storageAreaPrefix = indexingContext.storageAreaPrefix(uri);
	      // This is a reference comparison: the storage area fields are added only when
	      // storageAreaPrefix returns a different String object from uri.
	      if (storageAreaPrefix != uri)
	      {
	          fieldCollector.addField(new Field("storageArea", storageAreaPrefix, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
	          fieldCollector.addField(new Field("isPartOf", indexingContext.frontsideStorageAreaURI(storageAreaPrefix), Field.Store.YES, Field.Index.NOT_ANALYZED), true);
	      }
      }
   }

   /**
    * Records an XML text indexing rule. Only the namespace, and the optional only-for-type and
    * default values, are indexed and searchable; the per-entry match, name and weight values are
    * stored only (Index.NO) so they can be read back from a hit. Entries are numbered from 0, and
    * JAZZ_INDEX holds their count.
    */
   private void addXmlTextIndexSpecification(FieldCollector fieldCollector, IndexingRuleModel indexingRuleModel)
   {
      // add the well-known namespace URI which selects the text indexing rule
      fieldCollector.addField(new Field(JFSConstants.JAZZ_NAMESPACE, indexingRuleModel.getNamespace(), Field.Store.YES, Field.Index.NOT_ANALYZED));
      // add additional properties for special text indexers
      String onlyforType = indexingRuleModel.getOnlyForType();
      if (onlyforType != null) {
      	fieldCollector.addField(new Field(JFSConstants.JAZZ_ONLY_FOR_TYPE, onlyforType , Field.Store.YES, Field.Index.NOT_ANALYZED));
      }
      String defaultText = indexingRuleModel.getDefault();
      if (defaultText != null) {
    	fieldCollector.addField(new Field(JFSConstants.JAZZ_DEFAULT, defaultText , Field.Store.YES, Field.Index.NOT_ANALYZED));
      }
      List<IndexingRuleModel.Text> textList = indexingRuleModel.getTexts();
      if (textList != null)
      {
         // For example, two text entries give JAZZ_INDEX "2" and fields JAZZ_MATCH0 and
         // JAZZ_MATCH1, plus JAZZ_NAME and JAZZ_WEIGHT with the same suffix only where that entry
         // has them.
         int i = 0;
         int end = textList.size();
         // the number of entries for this namespace
         fieldCollector.addField(new Field(JFSConstants.JAZZ_INDEX, Integer.toString(end), Field.Store.YES, Field.Index.NO));
         Iterator<IndexingRuleModel.Text> iter = textList.iterator();
         while (iter.hasNext())
         {
            IndexingRuleModel.Text textElement = iter.next();
            // add match string
            fieldCollector.addField(new Field(JFSConstants.JAZZ_MATCH + i, textElement.getMatch(), Field.Store.YES, Field.Index.NO));
            // Name and weight are optional per entry; a missing one leaves a gap at that number,
            // which readers must allow for.
            String name = textElement.getName();
            if (name != null)
               fieldCollector.addField(new Field(JFSConstants.JAZZ_NAME + i, name, Field.Store.YES, Field.Index.NO));
            String weight = textElement.getWeight();
            if (weight != null)
               fieldCollector.addField(new Field(JFSConstants.JAZZ_WEIGHT + i, weight, Field.Store.YES, Field.Index.NO));
            i++;
         }
      }
      else
      {
         // There are no entries for this namespace
         fieldCollector.addField(new Field(JFSConstants.JAZZ_INDEX, "0", Field.Store.YES, Field.Index.NO));
      }
   }

   /**
    * Records an RDF text indexing rule. Every namespace is indexed as one searchable token, and
    * each property of each namespace becomes one numbered group of stored-only fields. The groups
    * are numbered across all namespaces, and JAZZ_INDEX holds the total. The caller ensures
    * getNamespaces is not null.
    */
   private void addRdfTextIndexSpecification(FieldCollector fieldCollector, RDFIndexingRuleModel rdfIndexingRuleModel)
   {
      // add all the well-known namespace URIs which select the text indexing rule
	   final List<String> namespaces = rdfIndexingRuleModel.getNamespaces();
       // Captured as a final local so the anonymous token stream can use it as its stop point.
       final int end = namespaces.size();
       // one token per namespace
       fieldCollector.addField(new Field(JFSConstants.JAZZ_NAMESPACE, new TokenStream() {
    	   // Each call to incrementToken emits the next namespace whole as one term, so a search
    	   // on any single namespace URI matches this document. The index is never reset, so the
    	   // stream can be consumed only once.
    	   private TermAttribute term = addAttribute(TermAttribute.class);
    	   int  index = 0;
           @Override
           public boolean incrementToken() throws IOException {
	          // After the last namespace the stream reports that it is exhausted.
	          if (index == end) {
		          return false;
	          }
	          term.setTermBuffer(namespaces.get(index++));
	          return true;
           }
       }));
       // The counter is not reset per namespace. For example, namespace A with two properties and
       // namespace B with one give groups 0, 1 and 2 and a JAZZ_INDEX of "3".
       int i = 0;
       Iterator<String> namespace_iterator = namespaces.iterator();
       while(namespace_iterator.hasNext()) {
          String namespace = namespace_iterator.next();
          // getProperties must return a list, possibly empty, for each listed namespace, because
          // it is iterated without a null check.
          List<RDFIndexingRuleModel.RDFProperty> theRdfProperties = rdfIndexingRuleModel.getProperties(namespace);
          Iterator<RDFIndexingRuleModel.RDFProperty> propertyIter = theRdfProperties.iterator();
          while (propertyIter.hasNext()) {
             RDFIndexingRuleModel.RDFProperty rdfProperty = propertyIter.next();
             // add the namespace
             fieldCollector.addField(new Field(JFSConstants.JAZZ_NAMESPACE + i, namespace, Field.Store.YES, Field.Index.NO));
             // add the indexer type
             fieldCollector.addField(new Field(JFSConstants.JAZZ_INDEXER + i, rdfProperty.getIndexer(), Field.Store.YES, Field.Index.NO));
             String storageArea = rdfProperty.getStorageArea();
             if (storageArea != null) {
                // Add storage area constraint for which the rule is valid
                fieldCollector.addField(new Field(JFSConstants.JAZZ_STORAGE_AREA + i, storageArea, Field.Store.YES, Field.Index.NO));
             }
             // The predicate is stored by its full URI.
             fieldCollector.addField(new Field(JFSConstants.JAZZ_PREDICATE + i, rdfProperty.getPredicate().getURI(), Field.Store.YES, Field.Index.NO));
             i++;
          }
       }
       // Set number entries for this group
       fieldCollector.addField(new Field(JFSConstants.JAZZ_INDEX, Integer.toString(i), Field.Store.YES, Field.Index.NO));
   }

}
