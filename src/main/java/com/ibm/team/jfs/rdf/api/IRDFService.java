package com.ibm.team.jfs.rdf.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.internal.MergeIndexService;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * This is an API to be used within the RepositoryServer's JFS service.  It provides
 * access to the RDF index managed by the service as well as some methods for loading
 * content into the index or removing content. 
 */
public interface IRDFService {
	
	/**
	 * The name of the location that contains the current index.
	 */
	String INDEX_LOCATION_NAME = "jfs-rdfindex";  //$NON-NLS-1$
	
	/**
	 * The name of the location that contains the historical index.
	 */
	String HISTORY_LOCATION_NAME = "jfs-rdfhistory";  //$NON-NLS-1$
    
    /**
     * Interface fields are implicitly public static final, so this string is a compile-time
     * constant inlined into callers. Changing it means recompiling every class that uses it.
     */
    String PREDICATE_SAME_AS = "urn:com.ibm.team.repository.rdf.tyto.workAround/sameAs"; //$NON-NLS-1$
    
	/**
	 * Values for the int indexType parameters throughout this interface. As plain ints they are
	 * not checked by the compiler, so any other int still compiles.
	 */
	int PRIVATE_LIVE_INDEX = 0;
	int PRIVATE_HISTORY_INDEX = 1;
    
    /**
     * Answers for one index type; forceCannotConnect is the documented way to stop an index from
     * connecting during a reindex.
     */
    public boolean cannotConnect(int indexType);
    
	/**
	 * Connect to all the indexes, and record current last processed timestamp.
	 */
	public void connect(int indexType);
	
	/**
	 * Returns whether all the indexes can be connected.
	 * 
	 * @return return <code>true</code> if all the indexes can be connected
	 */
	public boolean isConnectableIndexes(int indexType);
	
    /**
     * Create A Fresh Model.
     * @return a fresh empty Model for uses of index 
     */
    public Model createFreshModel();

    /**
	 * Deleted resources with the given component id from the index
	 * @param componentID Component for which resources are to be deleted
	 * @param indexType index types
	 * 
	 * @return the number of triples deleted
	 */
	public long delete(String componentID, int indexType) throws TeamRepositoryException;
	
	/**
	 * Delete any resource referenced by the given URI from the index.
	 * @param resourceURI
	 * @param indexType
	 */
	public long deleteAny(String resourceURI, int indexType) throws TeamRepositoryException;
	
	/**
	 * Deletes all resources defined in the storage area with the given resource context from the index
	 * @param resourceContext
	 * @param indexType
	 */
	public void deleteAllInStorageArea(String resourceContext, int indexType) throws TeamRepositoryException;
	
	/**
	 * Diagnose Repository Index
	 * @param rdfIndexType either current or history index
	 * @param result
	 */
	public void diagnose(int rdfIndexType, DiagnosticResult result);
	
	/**
	 * Delete all references in the index with the given baseline reference uri. These
	 * may or may not be resources in the index.
	 * @param baselineUri
	 * @param indexType
	 */
	public void deleteBaselineReferences(String baselineUri, int indexType) throws TeamRepositoryException;
	
	/**
	 * Close the RDF Index
	 */
	public void disconnect(int indexType);
	
	/**
	 * Returns whether or not the component resource still has resources referenced in the index.
	 * @param componentItemId Component id for which the resources are referenced
	 * @param indexType index types
	 * @return <code>true</code> if the component has any resouces, otherwise <code>false</code>
	 * @throws TeamRepositoryException
	 */
	public boolean exists(String componentItemId, int indexType) throws TeamRepositoryException;
	
	/**
	 * Determine if the given resource URI is referenced by any triple.
	 * @param resourceURI
	 * @param indexType
	 */
	public boolean isReferenced(String resourceURI, int indexType) throws TeamRepositoryException;

	/**
	 * Removes the indexes being merged from the index properties
	 * 
	 * @param mergedIndexInfo
	 * @param targetIndex
	 * @param indexesToMerge
	 * @throws IndexPropertyException
	 */
	public boolean mergeIndex(MergeIndexService.MergedIndexInfo mergedIndexInfo, MergeIndexService.IndexInfo targetIndex, 
			List<MergeIndexService.IndexInfo> indexesToMerge) 
		throws IIndexPropertyManager.IndexPropertyException;

	/**
	 * Updates the index description version of one of the existing indexes.
	 * 
	 * @param existing
	 * @return <code>true</code> if there was an update, <code>false</code> otherwise
	 * @throws IndexPropertyException
	 */
	public boolean updateIndexVersion(MergeIndexService.IndexInfo existing)
			throws IIndexPropertyManager.IndexPropertyException;

	/**
	 * prepare for a reindex 
	 * @param indexType index types
	 */
	public void prepareReindex(int indexType);

	/**
	 * direct the index to not attempt to connect until it's been told otherwise;
	 * used during a reindex
	 * @param preventConnect
	 * @param indexType index types
	 */
	public void forceCannotConnect(boolean preventConnect, int indexType);

	/**
	 * Find the last processed timestamp of the given index.
	 */
	public IndexStoreInfo findLastProcessedTimestamp(int indexType);
	
	/**
	 * Find the index repository root id of the given index.
	 */
	public String findIndexRepositoryRootId(int indexType);
	
	/**
	 * Results are filtered by namespace and appId within one index type; the method name is used
	 * as it stands.
	 */
	public RdfRuleProperty[] getRdfRulePropertieByNS(String namespace, String appId, int indexType);
	
	/**
	 * Like getRdfRulePropertieByNS, but it also takes repositoryJPI.
	 */
	public XmlIndexDescription[] getXmlIndexDescriptions(String namespace,
			String appId, int indexType, String repositoryJPI);
	
	/**
	 * The return type is Object, so callers must cast to the implementation's provider type to use
	 * it.
	 */
	public Object getProvider(int indexType);
	
	/**
	 * Add a single resource into the rdf index.
	 * @param id URI for resource to be added
	 * @param model Model of resource to be added
	 * @param indexType index types
	 * @param time
	 */
	public void insert(String id, Model model, int indexType, long time) throws TeamRepositoryException;

	/**
	 * Add data into the index
	 * @param ids
	 * @param operations
	 * @param indexType index types
	 * @param numberOfTasks
	 */
	public void bulk(String[] ids, IndexOperation operations[], int indexType, int numberOfTasks) throws TeamRepositoryException;

	/**
	 * Optimize the index data
	 * @param optimizationId
	 * @param indexType index types
	 */
	public void optimize(UUID optimizationId, int indexType, String...types);
	/**
	 * persist the indexing information
	 * 
	 * @param lastProcessedRepositoryTimeStamp
	 * @param indexed
	 * @param indexType index types
	 */
	public void persist(long lastProcessedRepositoryTimeStamp, List<String> indexed, int indexType);

	/**
	 * Unlike most methods here, this takes no indexType, so it is not scoped to the live or
	 * history index.
	 */
	public int registerIndex(String indexerName, String consumerIndexRoot, String repositoryQualification,
			String appId);
	
	/**
	 * Replace the model for the given URI in the index
	 * @param uri URI of resource
	 * @param model Model for replacement
	 * @param indexType index types
	 * @param time
	 */
	public void replace(String uri, Model model, int indexType, long time) throws TeamRepositoryException;

	/**
	 * delete and then recreate the index SQL tables. Then compile a new Finder and close it.
	 * 
	 * @param indexType index types
	 */
	public void reset(int indexType) throws TeamRepositoryException;

	/**
	 * Prepare index for re-connection.
	 */
	public void prepareIndexForReconnection(int indexType);

	/**
	 * get the size of triple index currently in operation
	 */
	public long getTripleIndexSize(int indexType);

	/**
	 * Ask the index to fill a zip stream with its current files. 
	 * Flush any in-memory structures before handing over the files for use in the backup.
	 * 
	 * @param zipStream to be filled with the index files
	 * @param indexType index types
	 * @param backupProgress bytes written so far, by backup id
	 * @param backupId
	 * @throws IOException 
	 */
	public void backupIndexes(ZipOutputStream zipStream, int indexType, Map<String, Long> backupProgress,
			String backupId) throws IOException;
	
	/**
	 * Stop the indexes -- shut down the underlying triple datastore.  This is
	 * invoked when the JFS wishes to shutdown, or before a restore is done. 
	 */
	public void stopService();

	/**
	 * Start up the indexes -- all background threads, calculate index size, and 
	 * kick off a garbage collection if necessary.
	 */
	public void startService();
	
	/**
	 * @return Whether or not indexes can be stored in the DB.
	 */
	public boolean storePagesInDb();
	
	/**
	 * Tx is the only constant, so getJenaProviderType can return only Tx or null. The trailing
	 * semicolon is a legal empty declaration.
	 */
	public enum JenaProviderType { Tx };
	public JenaProviderType getJenaProviderType();
	
	/**
	 * get the size of backup index currently in operation
	 */
	public long getBackupIndexSize(int indexType, String backupId,
			long lastProcessedTimestamp, List<String> lastProcessedURIs);

	/**
	 * clear the RDF Index backup information
	 * 
	 * @param indexType index types
	 */
	public void clearBackup(int indexType, String backupId);

	/**
	 * Takes the same timestamp and URI list as getBackupIndexSize and returns an int count to the
	 * caller.
	 */
	public int cleanUpUnusedVersion(int indexType, long lastProcessedTimestamp, List<String> lastProcessedURIs);
	
	/**
	 * Takes the same timestamp and URI list as cleanUpUnusedVersion, with a separate int result.
	 */
	public int indexesCompaction(int indexType, long lastProcessedTimestamp, List<String> lastProcessedURIs);
	
	/**
	 * Stops the work started by cleanUpUnusedVersion for the given index type.
	 */
	public void stopUnusedVersionsCleanUp(int indexType);
	
	/**
	 * The index parameter is an index type, as in diagnose; findings go into the given
	 * DiagnosticResult.
	 */
	public void diagnoseUnusedVersionsCleanUp(int index, DiagnosticResult dr);
	
	/**
	 * Reports on indexesCompaction into the given DiagnosticResult for one index type.
	 */
	public void diagnoseCompaction(int index, DiagnosticResult dr);	
	
	/**
	 * This looks the store up by directory and appId rather than by the int index type used
	 * elsewhere.
	 */
	public IndexStoreInfo getIndexStoreInfo(String indexDirectory, String appId);

}
