package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.resource.IIndexDescription;
import com.ibm.team.jfs.resource.IIndexer;
import com.ibm.team.jfs.resource.IIndexerHandle;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.FieldDescription;
import com.ibm.team.jfs.resource.internal.XMLTextSchema;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Most operations come in pairs: one takes an XMLTextSchema and the other takes an IXMLSchema.
 */
public interface IXMLIndexingSchemaService
{
   /**
    * Delete the specified XML text schema.
    * @param schema   the XML text schema to delete
    * @throws TeamRepositoryException for any unexpected errors
    */
   void deleteXMLTextSchema(XMLTextSchema schema) throws TeamRepositoryException;

   /**
    * Delete the specified XML schema.
    * @param schema   the XML schema to delete
    * @throws TeamRepositoryException for any unexpected errors
    */
   void deleteXMLSchema(IXMLSchema schema) throws TeamRepositoryException;

   /**
    * Save or update the specified XML text schema.
    * @param schema   the XML text schema to save or update
    * @return the newly saved or updated schema
    * @throws TeamRepositoryException for any unexpected errors
    */
   XMLTextSchema saveXMLTextSchema(XMLTextSchema schema) throws TeamRepositoryException;

   /**
    * Save or update the specified XML schema.
    * @param schema   the XML schema to save or update
    * @return the newly saved or updated schema
    * @throws TeamRepositoryException for any unexpected errors
    */
   IXMLSchema saveXMLSchema(IXMLSchema schema) throws TeamRepositoryException;

   /**
    * The indexer operations below identify an indexer by both a schema and a repository context
    * root, so the same context root must be passed to save, look up and delete an indexer.
    */
   public void deleteTextIndexerFor( XMLTextSchema schema, String repositoryContextRoot ) 
      throws TeamRepositoryException;
   
   public void deleteIndexerFor( IXMLSchema schema, String repositoryContextRoot ) 
      throws TeamRepositoryException;
   
   public IXMLSchema[] getSchemasByNS(String namespace) 
      throws TeamRepositoryException;
   
   public FieldDescription[] getFieldDescriptionsFor( XMLTextSchema schema )
      throws TeamRepositoryException;
   
   public IIndexDescription[] getIndexDescriptionsFor( IXMLSchema schema )
      throws TeamRepositoryException;
   
   /**
    * Like the schema save methods above, this returns an IIndexer rather than only storing the
    * argument.
    */
   public IIndexer saveXmlTextIndexer(IIndexer indexer, XMLTextSchema schema, String repositoryContextRoot)
      throws TeamRepositoryException;
   
   public IIndexer saveXmlIndexer(IIndexer indexer, IXMLSchema schema, String repositoryContextRoot)
      throws TeamRepositoryException;
   
   public IIndexerHandle getTextIndexerHandleFor( XMLTextSchema schema, String repositoryContextRoot )
      throws TeamRepositoryException;

   public IIndexerHandle getIndexerHandleFor( IXMLSchema schema, String repositoryContextRoot )
      throws TeamRepositoryException;
   
}
