/*
 * Gathers the Lucene fields produced while indexing one resource, with one Document per subject
 * URI. Fields added without a URI go to the document for the indexed resource's front-side URI,
 * and each document is created when its first field arrives. Names of fields flagged as system
 * properties are recorded once in one set shared by all documents. Content fields carry open
 * Readers that are read only when the documents are consumed, and closeAllFieldReaders closes them
 * afterwards.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;

public class FieldCollector {
   
   /**
    * The default subject is the front-side form of the resource URI, not the raw URI.
    */
   public FieldCollector(IResource indexedResource, IndexingContext context) {
      this.indexedResource = indexedResource;
      this.indexedResourceURI = context.frontsideResourceURI(indexedResource.getUri());
      this.documents = new HashMap<String, Document>();
      this.systemProperties = new HashSet<String>();
   }
   
   /**
    * Adds the text content of the indexed resource itself.
    */
   public void addContentField(Reader field) {
      addContentField(indexedResourceURI, field);
   }

   /**
    * Content fields are all named "content" and built from a Reader, so several can pile up in one
    * document, and the reader stays open until closeAllFieldReaders.
    */
   public void addContentField(String resourceURI, Reader field) {
      addField(resourceURI, new Field(
            "content", field), false);
   }

   public void addField(Field field) {
      addField(indexedResourceURI, field, false);
   }

   public void addField(Field field, boolean isSystemProperty) {
      addField(indexedResourceURI, field, isSystemProperty);
   }

   public void addField(String resourceURI, Field field) {
      addField(resourceURI, field, false);
   }

   /**
    * Every overload ends here. A document is created on the first field for a subject, so fields
    * of one subject always share a document.
    */
   public void addField(String resourceURI, Field field,
         boolean isSystemProperty) {
      Document document = documents.get(resourceURI);
      if (document == null) {
         document = new Document();
         documents.put(resourceURI, document);
      }
      // Only the field name is recorded, and not per document, so a name marked for one subject
      // counts for all of them.
      if (isSystemProperty)
         systemProperties.add(field.name());
      document.add(field);
   }

   public void addProblemHandler(TextIndexingProblemHandler problemHandler) {
      this.problemHandler = problemHandler;
   }
           
   /**
    * Closes every Reader-backed field in all documents. An IOException from one reader is ignored
    * so the remaining readers still get closed.
    */
   @SuppressWarnings("unchecked")
   public void closeAllFieldReaders() {
      for (Document document : getDocuments()) {
         Iterator<Fieldable> fields = document.getFields().iterator();
         while (fields.hasNext()) {
            Fieldable field = fields.next();
            Reader reader = field.readerValue();
            if (reader != null) {   // may be null if the fieldable had some string content
               try {
                  reader.close();
               } catch (IOException e) {
                  // ignore this
               }
            }
         }
      }
   }
   
   public Document getDocument(String resourceURI) {
      return documents.get(resourceURI);
   }
   
   /**
    * The returned collection is a view of the map, so documents added later show up in it.
    */
   public Collection<Document> getDocuments() {
      return documents.values();
   }
   
   public IResource getIndexedResource() {
      return indexedResource;
   }
   
   public TextIndexingProblemHandler getProblemHandler() {
      return problemHandler;
   }

   public Collection<String> getSubjects() {
      return documents.keySet();
   }
   
   /**
    * Holds only names; removeFields does not take a name out of this set.
    */
   public Set<String> getSystemProperties() {
      return systemProperties;
   }
   
   /**
    * True when there are no documents, or when every document has no fields left, for example
    * after removeFields emptied them.
    */
   public boolean isEmpty() {
      if (documents.isEmpty())
         return true;
      for (Document document : documents.values()) {
         if (!document.getFields().isEmpty())
            return false;
      }
      return true;
   }

   /**
    * Removes all fields with that name from one subject's document; an unknown subject does
    * nothing.
    */
   public void removeFields(String resourceURI, String name) {
      Document document = documents.get(resourceURI);
      if (document != null)
         document.removeFields(name);
   }
   
   /**
    * Lists each subject followed by its document, in the map's iteration order, which HashMap
    * leaves unspecified.
    */
   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      Set<Map.Entry<String,Document>> entrySet = documents.entrySet();
      for (Map.Entry<String,Document> entry : entrySet) {
         buffer.append(entry.getKey());
         buffer.append('\n');
         buffer.append(entry.getValue().toString());
         buffer.append('\n');
      }
      return buffer.toString();
   }
   
   private IResource indexedResource;
   private String indexedResourceURI;
   private Map<String, Document> documents;
   private Set<String> systemProperties;
   private TextIndexingProblemHandler problemHandler;

}
