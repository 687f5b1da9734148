/*
 * Merges the per-application index directories under an index root into the repository's private
 * index directory, or only raises their version, depending on the version recorded in the private
 * index. mergeIfNeeded clears the failure state, asks needMerge which job applies, then runs merge
 * or updateVersion. Both jobs create a marker file in the private index root first and delete it
 * only at the end, so a run that fails leaves the marker behind and the next needMerge call
 * refuses to start. Failures are thrown as TeamRepositoryException after a code is ORed into
 * problems and, for file errors, the path is kept in problemLocation. The merging and version
 * rewriting themselves are handed to IRDFService for index type 0 and ILuceneService for type 1.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.IMergeIndexService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.DeferredDeletionMarker;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.jfs.resource.service.internal.util.IndexUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This service allows merging several indexes into one.
 * It also allows to update the version of indexes that don't need to be merged.
 */
public class MergeIndexService extends AbstractService implements IMergeIndexService {
    /**
     * Failure codes ORed into problems just before a TeamRepositoryException is thrown.
     * mergeIfNeeded sets MP_FAILED only when no other code was recorded during the run.
     */
    private static final int MP_FAILED = 1; /* Generic failure */
    private static final int MP_CANNOT_CREATE_MARKER_FILE = 2;
    private static final int MP_CANNOT_DELETE_MARKER_FILE = 3;
    private static final int MP_CANNOT_RENAME_DIRECTORY = 4;
    private static final int MP_PREVIOUS_MERGE_FAILED = 5;
    private static final int MP_MISSING_PRIVATE_INDEXES = 6;
    private static final int MP_IO_EXCEPTION = 7;
    private static final int MP_JENA_EXCEPTION = 8;
    private static final int MP_INDEX_PROPERTY_EXCEPTION = 9;
    private static final int MP_READ_WRITE_PERMISSION_PROBLEM = 10;
    private static final int MP_MISSING_INDEXES = 11;

    /**
     * Results of needMerge, dispatched by the switch in mergeIfNeeded. K_NONE matches no case
     * there, so nothing runs.
     */
    private static final int K_NONE = 0;
    private static final int K_MERGE_INDEXES = 1;
    private static final int K_UPDATE_INDEXES_VERSION = 2;

    /**
     * Created in the private index root while a merge or version update runs. If it still exists
     * when needMerge runs, the earlier run did not reach its final step.
     */
    private static final String MERGE_MARKER_FILE = "JFSMergeMarker"; //$NON-NLS-1$
    /**
     * Window used by getNextModifiedResource. An index whose last processed time is older than the
     * migration start minus this value is not searched for pending resources.
     */
    private static final long ONE_HOUR_MILLISECONDS = 60 * 60 * 1000;

    private IOAuthProviderService oAuthProviderService;
    IResourceServiceInternal resourceService;
    /**
     * Created lazily in merge and read by belongsToThisApp, so belongsToThisApp depends on merge
     * having set it. It is kept across later calls.
     */
    private ConsumerKeyCache consumerKeyCache;
    /**
     * MP_ codes ORed together during one mergeIfNeeded run. reset clears them at the start of the
     * run.
     */
    private int problems;
    /**
     * File involved in the last file-level failure: the marker file, a directory that is not
     * readable and writable, a rename source or a missing consumer root.
     */
    private File problemLocation;
    private File problemSecondaryLocation;

    /**
     * One on-disk index directory of one consumer. collectIndexesToMerge fills every field.
     * collectIndexesToUpdate leaves indexStoreInfo, size and nextResource unset.
     */
    public static class IndexInfo {
        /** Index type as defined in {@link JFSConstants} */
        public int indexType;
        /**
         * Copied from JFSConstants.HISTORY_INDEX at the same position as the location name. When
         * true, getNextModifiedResource uses the query restricted to baselines and reindex
         * requests.
         */
        public boolean isHistoryIndex;
        public String consumerKey;
        /**
         * Reassigned by merge when the index is renamed into the private root, or when it is moved
         * aside to a temporary root to make room for the master.
         */
        public File directory;
        public IndexStoreInfo indexStoreInfo;
        /**
         * Read from the INDEX_SIZE property, or 0 when the property cannot be read. The largest
         * size for a location makes that index the master that the others merge into.
         */
        public long size;
        /**
         * First resource modified after this index's last processed time that the index has not
         * yet seen and that belongs to its consumer. It is null when there is none, or when the
         * last processed time falls outside the one-hour window.
         */
        public IResource nextResource;
    }

    /**
     * State that merge computes for the combined index of one location and passes to the service's
     * mergeIndex.
     */
    public static class MergedIndexInfo {
        /**
         * Latest last-processed time among the indexes that have no unprocessed resource older
         * than it, or 0 if no index qualifies.
         */
        public long lastProcessedTimestamp;
        public List<String> lastProcessedTimestampURIs;
        public long vvcGCLastStartTime;
    }

    /**
     * Looks up the OAuth provider and internal resource services. belongsToThisApp and needMerge
     * use the first; fetchState uses the second.
     */
    @Override
    protected void activate() {
        super.activate();
        this.oAuthProviderService = getService(IOAuthProviderService.class);
        this.resourceService = getService(IResourceServiceInternal.class);
    }

    /**
     * Decides whether a pending resource counts against the index of appConsumerKey. A resource
     * with no consumer key counts for every app. A resource owned by a private app counts for the
     * private "internal_consumer" index. Any other resource counts only for the consumer whose key
     * equals its own.
     */
    protected boolean belongsToThisApp(IResource resource, String appConsumerKey) throws TeamRepositoryException {
        String consumerKey = this.consumerKeyCache.getConsumerKey(resource);

        if (consumerKey == null) {
            return true;
        }

        if (appConsumerKey.equals("internal_consumer") && IndexUtil.isPrivateApp(consumerKey, this.oAuthProviderService)) { //$NON-NLS-1$
            return true;
        }

        return appConsumerKey.equals(consumerKey);
    }

    /**
     * Adds this consumer's index directories to the per-location tallies that merge shares across
     * consumers. For each location, biggestIndex keeps the largest index seen so far, and every
     * other index goes into that location's list in allIndexesToMerge. A missing consumer root
     * adds nothing.
     */
    private void collectIndexesToMerge(String indexRootDirectory, String consumerKey, IndexInfo[] biggestIndex, List<List<IndexInfo>> allIndexesToMerge, List<File> indexRootFilesToDelete, long migrationStart) throws TeamRepositoryException {
        // "internal_consumer" is mapped to "internal" so that getConsumerIndexRoot resolves it to
        // the repository-root directory rather than to a directory literally named after the key.
        File indexRootFile = new File(getConsumerIndexRoot(indexRootDirectory, "internal_consumer".equals(consumerKey) ? "internal" : consumerKey)); //$NON-NLS-1$ //$NON-NLS-2$

        if (!indexRootFile.exists()) {
            return;
        }

        /* Record all root index directories for later cleanup */
        if (indexRootFilesToDelete != null) {
            // The private root is added here as well; merge removes it again before cleanup
            // because the merged indexes end up in it.
            indexRootFilesToDelete.add(indexRootFile);
        }

        // Position i lines up INDEX_LOCATION_NAMES, INDEX_TYPES, HISTORY_INDEX, biggestIndex and
        // allIndexesToMerge, so all of them must have the same length.
        for (int i = 0; i < JFSConstants.INDEX_LOCATION_NAMES.length; ++i) {
            String locationName = JFSConstants.INDEX_LOCATION_NAMES[i];
            File indexDirectory = new File(indexRootFile, locationName);

            if (!indexDirectory.exists()) {
                continue;
            }

            // Throws, after recording MP_READ_WRITE_PERMISSION_PROBLEM, before any IndexInfo for
            // this directory is recorded.
            checkReadWritePermissions(indexDirectory);

            IndexInfo indexInfo = new IndexInfo();
            indexInfo.indexType = JFSConstants.INDEX_TYPES[i];
            indexInfo.isHistoryIndex = JFSConstants.HISTORY_INDEX[i];
            indexInfo.consumerKey = consumerKey;
            indexInfo.directory = indexDirectory;
            indexInfo.indexStoreInfo = getIndexStoreInfo(indexDirectory, JFSConstants.INDEX_TYPES[i], consumerKey);
            // Must follow the indexStoreInfo assignment, because getNextModifiedResource reads the
            // last processed time and URIs from it.
            indexInfo.nextResource = getNextModifiedResource(indexInfo, migrationStart);

            IndexPropertyManager propertyManager = new IndexPropertyManager(indexDirectory.getAbsolutePath(), getLog());
            String indexSizeString;
            try {
                // An unreadable property falls through as null and the size becomes 0. Such an
                // index becomes master only if no index was seen before it for this location.
                indexSizeString = propertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_SIZE);
            } catch (IIndexPropertyManager.IndexPropertyException e) {
                indexSizeString = null;
            }
            long indexSize = 0;
            if (indexSizeString != null) {
                // A value that is not a number makes Long.parseLong throw NumberFormatException,
                // which reaches mergeIfNeeded as a RuntimeException and is recorded as MP_FAILED.
                indexSize = Long.parseLong(indexSizeString);
            }
            indexInfo.size = indexSize;

            List<IndexInfo> indexesToMerge = allIndexesToMerge.get(i);
            // Strictly larger wins, so on equal sizes the first collected index stays master;
            // internal is collected first. Example: sizes internal 500, app A 800, app B 300.
            // Internal becomes master; A (800 > 500) pushes internal into the list and becomes
            // master; B (300) goes into the list. Result: master A, list [internal, B].
            if ((biggestIndex[i] == null) || (indexSize > biggestIndex[i].size)) {
                if (biggestIndex[i] != null) {
                    IndexInfo previousBiggestIndex = biggestIndex[i];
                    indexesToMerge.add(previousBiggestIndex);
                }
                biggestIndex[i] = indexInfo;
            } else {
                indexesToMerge.add(indexInfo);
            }
        }
    }

    /**
     * Same directory scan as collectIndexesToMerge, but every existing index is simply appended to
     * its location's list, with no size, store info or pending-resource lookup.
     */
    private void collectIndexesToUpdate(String indexRootDirectory, String consumerKey, List<List<IndexInfo>> allIndexesToUpdate) throws TeamRepositoryException {
        File indexRootFile = new File(getConsumerIndexRoot(indexRootDirectory, "internal_consumer".equals(consumerKey) ? "internal" : consumerKey)); //$NON-NLS-1$ //$NON-NLS-2$

        if (!indexRootFile.exists()) {
            return;
        }

        for (int i = 0; i < JFSConstants.INDEX_LOCATION_NAMES.length; ++i) {
            String locationName = JFSConstants.INDEX_LOCATION_NAMES[i];
            File indexDirectory = new File(indexRootFile, locationName);

            if (!indexDirectory.exists()) {
                continue;
            }

            checkReadWritePermissions(indexDirectory);

            IndexInfo indexInfo = new IndexInfo();
            indexInfo.indexType = JFSConstants.INDEX_TYPES[i];
            indexInfo.isHistoryIndex = JFSConstants.HISTORY_INDEX[i];
            indexInfo.consumerKey = consumerKey;
            indexInfo.directory = indexDirectory;

            List<IndexInfo> indexesToMerge = allIndexesToUpdate.get(i);
            indexesToMerge.add(indexInfo);
        }
    }

    /**
     * Marks the start of a merge or version update. If createNewFile throws, the marker path and
     * MP_CANNOT_CREATE_MARKER_FILE are recorded and the error is rethrown.
     */
    private void createMergeMarkerFile(File targetIndexRoot) throws TeamRepositoryException {
        File mergeMarker = new File(targetIndexRoot, MERGE_MARKER_FILE);
        try {
            mergeMarker.createNewFile();
        } catch (IOException e) {
            this.problems |= MP_CANNOT_CREATE_MARKER_FILE;
            this.problemLocation = mergeMarker;
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Clears the marker as the last file step of a successful run. A failed delete is recorded and
     * thrown, so the method returns only true.
     */
    private boolean deleteMergeMarkerFile(File targetIndexRoot) throws TeamRepositoryException {
        File mergeMarker = new File(targetIndexRoot, MERGE_MARKER_FILE);
        boolean deleted = mergeMarker.delete();
        if (!deleted) {
            this.problems |= MP_CANNOT_DELETE_MARKER_FILE;
            this.problemLocation = mergeMarker;
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("MergeIndexService.CannotDeleteMergeMarkerFile"), //$NON-NLS-1$
                        getCanonicalPath(mergeMarker)));
        }
        return deleted;
    }

    /**
     * Logs, for each location, the master, the indexes to be merged into it and a preview of the
     * merged index. The preview's size estimate is the master size plus each merged index's size
     * minus 4 per index for type 0 or minus 3 for other types, shown as 0 if negative.
     */
    private void displayInitialStats(String indexRootPath, String canonicalIndexRootDirectory, MergedIndexInfo[] mergedIndexesInfo, File targetIndexRoot, IndexInfo[] masterIndexes, List<List<IndexInfo>> allIndexesToMerge) {
        for (int i = 0; i < mergedIndexesInfo.length; ++i) {
            File targetDirectory = new File(targetIndexRoot, JFSConstants.INDEX_LOCATION_NAMES[i]);
            MergedIndexInfo mergedIndexInfo = mergedIndexesInfo[i];
            IndexInfo masterIndex = masterIndexes[i];
            List<IndexInfo> indexesToMerge = allIndexesToMerge.get(i);

            String indexesProperties = "";
            indexesProperties += getIndexProperties(masterIndex);
            long estimatedSize = masterIndex.size;

            for (IndexInfo indexToMerge : indexesToMerge) {
                indexesProperties += "\n";
                indexesProperties += getIndexProperties(indexToMerge);
                estimatedSize += indexToMerge.size;
                // Example for type 0: master 100, merged indexes 50 and 20 gives 100 + 50 − 4 + 20
                // − 4 = 162.
                estimatedSize -= (JFSConstants.INDEX_TYPES[i] == 0) ? 4 : 3;
            }

            String indexTimeString = DateFormatterUtil.formatTimeXSD(new Date(mergedIndexInfo.lastProcessedTimestamp));
            List<String> lastProcessedTimestampURIs = mergedIndexInfo.lastProcessedTimestampURIs;
            String lastProcessedTimestampURIsString = "";

            // URIs are joined with ", "; a null or empty list is printed as the text null.
            if (lastProcessedTimestampURIs != null && lastProcessedTimestampURIs.size() > 0) {
                for (String lastProcessedTimestampURI : lastProcessedTimestampURIs) {
                    if (lastProcessedTimestampURIsString.length() > 0) {
                        lastProcessedTimestampURIsString += ", ";
                    }
                    lastProcessedTimestampURIsString += lastProcessedTimestampURI;
                }

            } else {
                lastProcessedTimestampURIsString += "null";
            }

            String mergedIndexProperties = NLS.bind("[size={0} lastProcessedTimestamp={1} lastProcessedTimestampURIs={2}]", estimatedSize < 0 ? 0 : estimatedSize, indexTimeString, lastProcessedTimestampURIsString);

            getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.MergedIndexesStats"), JFSConstants.INDEX_LOCATION_NAMES[i], canonicalIndexRootDirectory, targetDirectory.getParentFile().getName(), masterIndex.directory.getParentFile().getName(), indexesProperties, mergedIndexProperties)); //$NON-NLS-1$
        }
    }

    /**
     * Formats one index for the stats log as its consumer root directory name (the parent of the
     * location directory), size, last processed time in XSD form and URIs. It requires
     * indexStoreInfo, so only indexes from collectIndexesToMerge can be passed.
     */
    private String getIndexProperties(IndexInfo indexInfo) {
        StringBuilder builder = new StringBuilder();

        String indexTimeString = DateFormatterUtil.formatTimeXSD(new Date(indexInfo.indexStoreInfo.getLastProcessedTimestamp()));
        List<String> lastProcessedTimestampURIs = indexInfo.indexStoreInfo.getLastProcessedTimestampURIs();
        String lastProcessedTimestampURIsString = "";

        if (lastProcessedTimestampURIs != null && lastProcessedTimestampURIs.size() > 0) {
            for (String lastProcessedTimestampURI : lastProcessedTimestampURIs) {
                if (lastProcessedTimestampURIsString.length() > 0) {
                    lastProcessedTimestampURIsString += ", ";
                }
                lastProcessedTimestampURIsString += lastProcessedTimestampURI;
            }

        } else {
            lastProcessedTimestampURIsString += "null";
        }

        builder.append(NLS.bind("  {0} [size={1} lastProcessedTimestamp={2} lastProcessedTimestampURIs={3}]", indexInfo.directory.getParentFile().getName(), indexInfo.size, indexTimeString, lastProcessedTimestampURIsString));
        return builder.toString();
    }

    /**
     * Deletes a directory tree depth-first, because File.delete only removes empty directories.
     * For a plain file, listFiles returns null and the file itself is deleted.
     */
    private void emptyDir(File dir) {
        File[] content = dir.listFiles();

        if (content != null) {
            for (File file : content) {
                emptyDir(file);
            }
        }

        dir.delete();
    }

    /**
     * Loads the complete item for a query handle. For a resource with a change id, it returns the
     * predecessor found by the resource service instead. Any TeamRepositoryException becomes null,
     * which getNextModifiedResource skips.
     */
    private IItem fetchState(IAuditableHandle handle) {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        try {
            IResource resource = (IResource) itemService.fetchState(handle, IRepositoryItemService.COMPLETE);

            if (ResourceUtil.getChangeId(resource) != null) {
                // predecessor
                resource = this.resourceService.basicFindPredecessor(resource);
            }
            return resource;

        } catch (TeamRepositoryException e) {
            return null;
        }
    }

    /**
     * Used only to build messages, so an IOException falls back to the absolute path instead of
     * failing.
     */
    private String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * "internal" resolves to a directory named after the repository-root item's UUID. Any other
     * key is used as the directory name as given. If the root item cannot be read, the
     * "_error_index_" directory is used instead.
     */
    private String getConsumerIndexRoot(String indexRootDirectory, String consumerKey) {
        if ("internal".equals(consumerKey)) { //$NON-NLS-1$
            try {
                return indexRootDirectory + File.separator + getService(IRepositoryItemService.class).getRepositoryRoot().getItemId().getUuidValue();

            } catch (TeamRepositoryException e) {
                return indexRootDirectory + File.separator + "_error_index_"; //$NON-NLS-1$

            }
        }
        return indexRootDirectory + File.separator + consumerKey;
    }

    /**
     * Reads the stored processing state of one index. Type 0 goes to the RDF service, with a
     * hashed app id for application consumers and null for the private consumer. Type 1 goes to
     * the Lucene service. Other types return null.
     */
    private IndexStoreInfo getIndexStoreInfo(File indexDirectory, int indexType, String consumerKey) {
        switch (indexType) {
        case 0: {
            String appId = null;
            if (!"internal_consumer".equals(consumerKey)) { //$NON-NLS-1$
                appId = IndexingContext.secureHashNoCache(consumerKey);
            }
            IRDFService rdfService = getService(IRDFService.class);
            return rdfService.getIndexStoreInfo(indexDirectory.getAbsolutePath(), appId);
        }

        case 1: {
            ILuceneService luceneService = getService(ILuceneService.class);
            return luceneService.getIndexStoreInfo(indexDirectory.getAbsolutePath());
        }

        default:
            return null;
        }
    }

    /**
     * Finds the first resource the index still has to process. It queries items modified between
     * the index's last processed time and migrationStart, then skips items that cannot be fetched,
     * items modified exactly at that time whose revision URI is already in the index's processed
     * URIs, and items that do not belong to the index's consumer. It returns the first remaining
     * item in the order the query yields them.
     */
    private IResource getNextModifiedResource(IndexInfo indexInfo, long migrationStart) throws TeamRepositoryException {
        long start, end;
        start = indexInfo.indexStoreInfo.getLastProcessedTimestamp();
        long oneHourAgo = migrationStart - ONE_HOUR_MILLISECONDS;
        // Example with migrationStart at 10:00: a last processed time of 9:30 is searched, but
        // 8:45 returns null. merge then treats that index as having nothing pending.
        if (start < oneHourAgo) {
            // Just don't look for resources from one hour ago
            return null;
        }

        end = migrationStart;
        IItemQuery query;
        // History indexes only track baselines and reindex requests, so plain resource changes are
        // not counted against them.
        if (!indexInfo.isHistoryIndex) {
            query = Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenQuery(false);
        } else {
            query = Queries.getAllJFSBaselinesOrReindexRequestsModifiedBetween();
        }
        Object[] betweenParams = new Object[] { new Timestamp(start), new Timestamp(end) };
        IItemQueryResult result = getService(IServerQueryService.class).queryItems(query, betweenParams);

        try {
            while (result.hasNext()) {
                IAuditableHandle handle = (IAuditableHandle) result.nextHandle();
                IResource resource = (IResource) fetchState(handle);

                if (resource == null) {
                    // Could not be fetched
                    continue;
                }

                // Items modified at exactly the last processed time can match: the query starts at
                // that time. The URI list tells apart those the index already handled.
                if (resource.modified().getTime() == start && indexInfo.indexStoreInfo.getLastProcessedTimestampURIs().contains(HttpResourceUtil.getRevisionURI(resource))) {
                    // Already processed by this index
                    continue;
                }

                if (!belongsToThisApp(resource, indexInfo.consumerKey)) {
                    // Not interested in this one
                    continue;
                }

                return resource;
            }
        } finally {
            // The query result is closed in the finally block even when a resource is returned
            // from inside the loop.
            result.close();
        }

        return null;
    }

    /**
     * Runs the merge. It collects indexes for the private consumer and for each application;
     * computes the merged processing state for each location; moves each location's master into
     * the private root; merges the rest into it; deletes the now-unused roots; then removes the
     * marker. The marker is created only after all collection and computation, so failures before
     * that point leave no marker.
     */
    private void merge(String indexRootDirectory, String contextRoot, List<String> applicationToMerge) throws TeamRepositoryException {
        String canonicalIndexRootDirectory;

        try {
            canonicalIndexRootDirectory = new File(indexRootDirectory).getCanonicalPath();
        } catch (IOException e) {
            canonicalIndexRootDirectory = indexRootDirectory;
        }

        getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.PreparingMergeIndexes"), canonicalIndexRootDirectory)); //$NON-NLS-1$

        // Single reference time for the whole run: the upper bound of the pending-resource queries
        // and the default earliest unprocessed time.
        long migrationStart = getService(ITimeService.class).getCurrentTimeMillis();

        if (this.consumerKeyCache == null) {
            this.consumerKeyCache = new ConsumerKeyCache(this);
        }

        /* Collect indexes to merge */
        int length = JFSConstants.INDEX_LOCATION_NAMES.length;
        MergedIndexInfo[] mergedIndexInfo = new MergedIndexInfo[length];
        IndexInfo[] targetIndex = new IndexInfo[length];
        IndexInfo[] biggestIndex = new IndexInfo[length];
        List<List<IndexInfo>> allIndexesToMerge = new ArrayList<List<IndexInfo>>(length);
        for (int i = 0; i < length; ++i) {
            allIndexesToMerge.add(new ArrayList<IndexInfo>());
        }
        List<File> indexRootFilesToDelete = new ArrayList<File>();

        // The private consumer is collected first, so it is master for a location unless another
        // index there is strictly larger.
        collectIndexesToMerge(indexRootDirectory, "internal_consumer", biggestIndex, allIndexesToMerge, indexRootFilesToDelete, migrationStart); //$NON-NLS-1$
        for (String consumerKey : applicationToMerge) {
            collectIndexesToMerge(indexRootDirectory, consumerKey, biggestIndex, allIndexesToMerge, indexRootFilesToDelete, migrationStart);
        }

        // The loop dereferences masterIndex, so it relies on every location having at least one
        // collected index.
        for (int i = 0; i < length; ++i) {
            IndexInfo masterIndex = biggestIndex[i];
            List<IndexInfo> indexesToMerge = allIndexesToMerge.get(i);
            // Earliest pending resource time over the master and the other indexes, or
            // migrationStart if none of them has one. Everything before it has been processed by
            // some index.
            long olderUnprocessedTimestamp = (masterIndex.nextResource == null) ? migrationStart : masterIndex.nextResource.modified().getTime();

            for (IndexInfo indexInfo : indexesToMerge) {
                if (indexInfo.nextResource == null) {
                    // We'll always process newer entries than this one
                    continue;
                }

                long unprocessedTimestamp = indexInfo.nextResource.modified().getTime();
                olderUnprocessedTimestamp = (unprocessedTimestamp < olderUnprocessedTimestamp) ? unprocessedTimestamp : olderUnprocessedTimestamp;
            }

            // The merged last-processed time is the largest one among the indexes whose own time
            // is not after the earliest pending time, so nothing still pending in some index is
            // skipped. Example: master at 1000 with a pending resource at 1500, another index at
            // 1200 with none, a third at 2000. The earliest pending time is 1500; the master gives
            // 1000, the second index raises it to 1200, and the third (2000 > 1500) is ignored.
            // Result: 1200 with that index's URIs.
            long mostRecentLastProcessedTimestamp = 0;
            List<String> mostRecentLastProcessedTimestampURIs = new ArrayList<String>();
            long lastProcessedTimestamp = masterIndex.indexStoreInfo.getLastProcessedTimestamp();
            // The master is checked first against the initial value 0. A positive time replaces it
            // and its URIs are copied. A time of 0 meets the equal branch, and intersecting with
            // the empty list leaves no URIs.
            if (lastProcessedTimestamp > olderUnprocessedTimestamp) {
                // Already processed all entries prior to this index, don't care
                // Else continue...
            } else if (mostRecentLastProcessedTimestamp < lastProcessedTimestamp) {
                mostRecentLastProcessedTimestamp = lastProcessedTimestamp;
                mostRecentLastProcessedTimestampURIs = new ArrayList<String>();
                mostRecentLastProcessedTimestampURIs.addAll(masterIndex.indexStoreInfo.getLastProcessedTimestampURIs());
            } else if (mostRecentLastProcessedTimestamp == lastProcessedTimestamp) {
                // Possible to have similar timestamps on various servers
                mostRecentLastProcessedTimestamp = lastProcessedTimestamp;
                // On equal times, only URIs listed by both indexes are kept, so a URI counts as
                // processed only when every index with that time has it.
                List<String> newLastProcessedTimestampURIs = new ArrayList<String>();
                List<String> lastProcessedTimestampURIs = masterIndex.indexStoreInfo.getLastProcessedTimestampURIs();
                if (lastProcessedTimestampURIs != null) {
                    for (String lastProcessedTimestampURI : lastProcessedTimestampURIs) {
                        if (mostRecentLastProcessedTimestampURIs.contains(lastProcessedTimestampURI)) {
                            newLastProcessedTimestampURIs.add(lastProcessedTimestampURI);
                        }
                    }
                }
                mostRecentLastProcessedTimestampURIs = newLastProcessedTimestampURIs;
            }

            // The other indexes follow the same rule as the master: a later time replaces the
            // value and its URIs, and an equal time intersects the URI lists.
            for (IndexInfo indexInfo : indexesToMerge) {
                lastProcessedTimestamp = indexInfo.indexStoreInfo.getLastProcessedTimestamp();
                if (lastProcessedTimestamp > olderUnprocessedTimestamp) {
                    // Already processed all entries prior to this index, don't care
                    continue;
                }
                if (mostRecentLastProcessedTimestamp < lastProcessedTimestamp) {
                    mostRecentLastProcessedTimestamp = lastProcessedTimestamp;
                    mostRecentLastProcessedTimestampURIs = new ArrayList<String>();
                    mostRecentLastProcessedTimestampURIs.addAll(indexInfo.indexStoreInfo.getLastProcessedTimestampURIs());
                } else if (mostRecentLastProcessedTimestamp == lastProcessedTimestamp) {
                    // Possible to have similar timestamps on various servers
                    mostRecentLastProcessedTimestamp = lastProcessedTimestamp;
                    // Example of the intersection: current [a, b] and this index's [b, c] give
                    // [b].
                    List<String> newLastProcessedTimestampURIs = new ArrayList<String>();
                    List<String> lastProcessedTimestampURIs = indexInfo.indexStoreInfo.getLastProcessedTimestampURIs();
                    if (lastProcessedTimestampURIs != null) {
                        for (String lastProcessedTimestampURI : lastProcessedTimestampURIs) {
                            if (mostRecentLastProcessedTimestampURIs.contains(lastProcessedTimestampURI)) {
                                newLastProcessedTimestampURIs.add(lastProcessedTimestampURI);
                            }
                        }
                    }
                    mostRecentLastProcessedTimestampURIs = newLastProcessedTimestampURIs;
                }
            }

            mergedIndexInfo[i] = new MergedIndexInfo();
            mergedIndexInfo[i].lastProcessedTimestamp = mostRecentLastProcessedTimestamp;
            mergedIndexInfo[i].lastProcessedTimestampURIs = mostRecentLastProcessedTimestampURIs;
        }

        // The private root receives every merged index, so it is excluded from the directories
        // emptied at the end.
        File targetIndexRootFile = new File(getConsumerIndexRoot(indexRootDirectory, "internal")); //$NON-NLS-1$
        indexRootFilesToDelete.remove(targetIndexRootFile); // This one will be reused, don't delete its content.

        displayInitialStats(indexRootDirectory, canonicalIndexRootDirectory, mergedIndexInfo, targetIndexRootFile, biggestIndex, allIndexesToMerge);
        getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.StartMergeIndexes"), canonicalIndexRootDirectory)); //$NON-NLS-1$

        // From here on, a failure leaves the marker, and the next needMerge call throws
        // MP_PREVIOUS_MERGE_FAILED instead of retrying.
        createMergeMarkerFile(targetIndexRootFile);

        // Move indexes to correct location
        File tmpIndexDir = null;
        for (int i = 0; i < length; ++i) {
            File targetDirectory = new File(targetIndexRootFile, JFSConstants.INDEX_LOCATION_NAMES[i]);
            IndexInfo masterIndex = biggestIndex[i];
            List<IndexInfo> indexesToMerge = allIndexesToMerge.get(i);

            // A master collected from the private consumer already sits at the target path, so
            // File.equals matches and nothing moves. Otherwise the index currently at the target
            // is moved aside first, then the master is renamed into its place.
            if (!targetDirectory.equals(masterIndex.directory)) {
                if (tmpIndexDir == null) {
                    // One temporary root, named after a fresh UUID, is shared by all locations. It
                    // is added to the cleanup list so it is emptied after merging.
                    tmpIndexDir = new File(getConsumerIndexRoot(indexRootDirectory, UUID.generate().getUuidValue()));
                    tmpIndexDir.mkdirs();
                    indexRootFilesToDelete.add(tmpIndexDir);
                }
                File tmpDir = new File(tmpIndexDir, JFSConstants.INDEX_LOCATION_NAMES[i]);
                moveIndex(targetDirectory, tmpDir, contextRoot);
                // The index just moved aside is in this location's merge list, so its directory
                // field is pointed at the temporary path before the merge reads it.
                for (IndexInfo indexInfo : indexesToMerge) {
                    if (indexInfo.directory.equals(targetDirectory)) {
                        indexInfo.directory = tmpDir;
                    }
                }
                moveIndex(masterIndex.directory, targetDirectory, contextRoot);
                masterIndex.directory = targetDirectory;
            }
            targetIndex[i] = masterIndex;
        }

        // Merge indexes
        for (int i = 0; i < length; ++i) {
            // Runs only after every master is in place and every directory field updated, so the
            // services see the final paths.
            mergeIntoSingleIndex(JFSConstants.INDEX_TYPES[i], mergedIndexInfo[i], targetIndex[i], allIndexesToMerge.get(i));
        }

        // Empties the application roots collected earlier and the temporary root. Their indexes
        // have been merged into the private root by now.
        for (File indexRootFileToDelete : indexRootFilesToDelete) {
            emptyDir(indexRootFileToDelete);
        }

        deleteMergeMarkerFile(targetIndexRootFile);

        long migrationEnd = getService(ITimeService.class).getCurrentTimeMillis();
        getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.DoneMergeIndexes"), canonicalIndexRootDirectory, migrationEnd - migrationStart)); //$NON-NLS-1$
    }

    /**
     * Throws, after recording the file and MP_READ_WRITE_PERMISSION_PROBLEM, when
     * IndexLocationUtil reports the location as not readable and writable.
     */
    private void checkReadWritePermissions(File file) throws TeamRepositoryException {
        if (!IndexLocationUtil.indexLocationReadWritable(file)) {
            this.problems |= MP_READ_WRITE_PERMISSION_PROBLEM;
            this.problemLocation = file;
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("MergeIndexService.ReadWritePermissionProblem"), getCanonicalPath(file))); //$NON-NLS-1$
        }
    }

    /**
     * Entry point. The failure state is reset each call. A thrown TeamRepositoryException or
     * RuntimeException is rethrown after MP_FAILED is set, but only if no more specific code was
     * already recorded.
     */
    @Override
    public void mergeIfNeeded(String indexRootDirectory, String contextRoot) throws TeamRepositoryException {
        reset();

        try {
            List<String> applicationToMerge = new ArrayList<String>();
            switch (needMerge(indexRootDirectory, contextRoot, applicationToMerge)) {
            case K_MERGE_INDEXES:
                getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.MergeIndexesRequired"), indexRootDirectory)); //$NON-NLS-1$
                merge(indexRootDirectory, contextRoot, applicationToMerge);
                break;

            case K_UPDATE_INDEXES_VERSION:
                getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.UpdateIndexesRequired"), indexRootDirectory)); //$NON-NLS-1$
                updateVersion(indexRootDirectory, contextRoot);
                break;
            }

        } catch (TeamRepositoryException e) {
            if (this.problems == 0) {
                this.problems = MP_FAILED;
            }
            throw e;

        } catch (RuntimeException e) {
            if (this.problems == 0) {
                this.problems = MP_FAILED;
            }
            throw e;
        }
    }

    /**
     * Hands one location's merge to the service for its index type. Service exceptions are wrapped
     * in TeamRepositoryException after the matching code is ORed into problems. Types other than 0
     * and 1 are not merged.
     */
    private void mergeIntoSingleIndex(int indexType, MergedIndexInfo mergedIndexInfo, IndexInfo targetIndex, List<IndexInfo> indexesToMerge) throws TeamRepositoryException {
        switch (indexType) {
        case 0: {
            IRDFService rdfService = getService(IRDFService.class);
            try {
                rdfService.mergeIndex(mergedIndexInfo, targetIndex, indexesToMerge);

            } catch (JenaException e) {
                this.problems |= MP_JENA_EXCEPTION;
                throw new TeamRepositoryException(e);

            } catch (IIndexPropertyManager.IndexPropertyException e) {
                this.problems |= MP_INDEX_PROPERTY_EXCEPTION;
                throw new TeamRepositoryException(e);
            }
        }
            break;

        case 1: {
            ILuceneService luceneService = getService(ILuceneService.class);
            try {
                luceneService.mergeIndex(mergedIndexInfo, targetIndex, indexesToMerge);
            } catch (IOException e) {
                this.problems |= MP_IO_EXCEPTION;
                throw new TeamRepositoryException(e);
            }
        }
            break;
        }
    }

    /**
     * Moves an index directory with File.renameTo. A false result records the source path and
     * MP_CANNOT_RENAME_DIRECTORY and throws with both paths and the context root.
     */
    private void moveIndex(File srcDir, File destDir, String contextRoot) throws TeamRepositoryException {
        boolean moved = srcDir.renameTo(destDir);

        if (!moved) {
            this.problems |= MP_CANNOT_RENAME_DIRECTORY;
            this.problemLocation = srcDir;
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("MergeIndexService.CannotRenameDirectory"), srcDir.getAbsolutePath(), destDir.getAbsolutePath(), contextRoot)); //$NON-NLS-1$
        }
    }

    /**
     * @return K_MERGE_INDEXES if the indexes need to be merged, K_UPDATE_INDEXES_VERSION if only their version
     *         needs to be updated, K_NONE otherwise
     */
    private int needMerge(String indexRootDirectory, String contextRoot, List<String> applicationToMerge) throws TeamRepositoryException {
        // The check runs before the exists test, so an unusable private root path fails here
        // whether or not it exists.
        File privateIndexRootFile = new File(getConsumerIndexRoot(indexRootDirectory, "internal")); //$NON-NLS-1$
        checkReadWritePermissions(privateIndexRootFile);
        if (privateIndexRootFile.exists()) {
            // Only the first location's directory is checked for existence and supplies the index
            // version for the decision.
            File indexDirectory = new File(privateIndexRootFile, JFSConstants.INDEX_LOCATION_NAMES[0]);

            if (indexDirectory.exists()) {
                /* Check if a previously started migration had failed */
                File markerFile = new File(privateIndexRootFile, MERGE_MARKER_FILE);
                // A marker left by an earlier run blocks any new merge or update until it is dealt
                // with; the run stops with MP_PREVIOUS_MERGE_FAILED.
                if (markerFile.exists()) {
                    String canonicalPath;

                    try {
                        canonicalPath = new File(indexRootDirectory).getCanonicalPath();
                    } catch (IOException e) {
                        canonicalPath = indexRootDirectory;
                    }
                    this.problems |= MP_PREVIOUS_MERGE_FAILED;
                    throw new TeamRepositoryException(NLS.bind(Messages.getServerString("MergeIndexService.PreviousMergeFailed"), canonicalPath, contextRoot)); //$NON-NLS-1$
                }
                IndexPropertyManager propertyManager = new IndexPropertyManager(indexDirectory.getAbsolutePath(), getLog());
                String indexVersionString;
                try {
                    indexVersionString = propertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_VERSION);
                } catch (IIndexPropertyManager.IndexPropertyException e) {
                    indexVersionString = null;
                }

                boolean needMerge;
                try {
                    // A missing version reads as 0, which selects K_NONE. A version that is not a
                    // number sends control to the catch block below, which also ends in K_NONE.
                    float indexVersion = (indexVersionString == null) ? 0 : Float.parseFloat(indexVersionString);
                    // With multi-indexing, versions from 2.1 up to but not including 3.0 only get
                    // a version update; anything else needs nothing. Without it, versions from 2.1
                    // to below 2.3 need a merge, 2.3 to below 3.0 only an update, and the rest
                    // nothing. Example: 2.2 means merge without multi-indexing and update with it.
                    if (HttpIndexingService.ENABLE_MULTI_INDEXING) {
                        if (indexVersion < 2.1f) {
                            /* Nothing to be merged nor updated. */
                            return K_NONE;
                        } else if (indexVersion < 3.0f) {
                            /* Only the version needs to be updated */
                            return K_UPDATE_INDEXES_VERSION;
                        } else {
                            return K_NONE;
                        }
                    } else {
                        if (indexVersion < 2.1f) {
                            /* Nothing to be merged nor updated. */
                            return K_NONE;
                        } else if (indexVersion < 2.3f) {
                            needMerge = true;
                        } else if (indexVersion < 3.0f) {
                            /* Only the version needs to be updated */
                            return K_UPDATE_INDEXES_VERSION;
                        } else {
                            return K_NONE;
                        }
                    }
                } catch (NumberFormatException e) {
                    needMerge = false;
                }

                int applicationToMergeCount = 0;
                if (needMerge) {
                    // Lists the applications whose indexes would be merged. Consumer keys of
                    // private apps are skipped, as are keys that isPrivateApp rejects and keys of
                    // consumers marked for deferred deletion. Each remaining key is counted and
                    // added to applicationToMerge.
                    DeferredDeletionMarker marker = new DeferredDeletionMarker(getService(IInternalTransactionService.class), getService(IPersistentMappingService.class));
                    Set<String> keysToIgnore = marker.getDeferredConsumerKeys();
                    IDataQuery query = Queries.getAllAuthKeysFromUnarchivedStorageAreasAndBaselinesQuery();
                    IDataQueryResult result = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
                    try {
                        while (result.hasNext()) {
                            String consumerKey = result.nextDataRow().getString(0);
                            try {
                                if (IndexUtil.isPrivateApp(consumerKey, this.oAuthProviderService)) {
                                    continue;
                                }
                            } catch (IllegalArgumentException e) {
                                // Invalid consumer key, ignore it.
                                continue;
                            }
                            if (keysToIgnore.contains(consumerKey)) {
                                continue;
                            }

                            applicationToMergeCount++;
                            if (applicationToMerge != null) {
                                applicationToMerge.add(consumerKey);
                            }

                            // The root of each listed application must already exist, because
                            // merge expects its indexes there. A missing root stops with
                            // MP_MISSING_INDEXES.
                            File indexRootFile = new File(getConsumerIndexRoot(indexRootDirectory, "internal_consumer".equals(consumerKey) ? "internal" : consumerKey)); //$NON-NLS-1$ //$NON-NLS-2$
                            checkReadWritePermissions(indexRootFile);
                            if (!indexRootFile.exists()) {
                                this.problems |= MP_MISSING_INDEXES;
                                this.problemLocation = indexRootFile;
                                throw new TeamRepositoryException(NLS.bind(Messages.getServerString("MergeIndexService.IndexesAreMissing"), getCanonicalPath(indexRootFile), contextRoot)); //$NON-NLS-1$
                            }
                        }
                    } finally {
                        result.close();
                    }
                }
                // A merge with no application to merge is reduced to a version update. Example:
                // every queried key belongs to a private app, so the count stays 0 and
                // K_UPDATE_INDEXES_VERSION is returned.
                return needMerge ? (applicationToMergeCount == 0) ? K_UPDATE_INDEXES_VERSION : K_MERGE_INDEXES : K_NONE;
            }
            // The private root exists but has no first-location index. reportMissingPrivateIndexes
            // throws, so control does not reach the query below.
            reportMissingPrivateIndexes(indexRootDirectory, contextRoot);
        }

        // Without a private root, any existing root for a known consumer key means the private
        // indexes are missing. If no such root exists, there is nothing to merge.
        IDataQuery query = Queries.getAllAuthKeysQuery();
        IDataQueryResult result = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
        try {
            while (result.hasNext()) {
                String consumerKey = result.nextDataRow().getString(0);
                File indexRootFile = new File(getConsumerIndexRoot(indexRootDirectory, "internal_consumer".equals(consumerKey) ? "internal" : consumerKey)); //$NON-NLS-1$ //$NON-NLS-2$
                if (indexRootFile.exists()) {
                    reportMissingPrivateIndexes(indexRootDirectory, contextRoot);
                }
            }
        } finally {
            result.close();
        }

        return K_NONE;
    }

    /**
     * Records MP_MISSING_PRIVATE_INDEXES and throws on every call. It names the index root and
     * context root in the message.
     */
    private void reportMissingPrivateIndexes(String indexRootDirectory, String contextRoot) throws TeamRepositoryException {
        this.problems |= MP_MISSING_PRIVATE_INDEXES;
        throw new TeamRepositoryException(NLS.bind(Messages.getServerString("MergeIndexService.PrivateIndexesAreMissing"), getCanonicalPath(new File(indexRootDirectory)), contextRoot)); //$NON-NLS-1$
    }

    /**
     * Clears the per-run failure state before a new mergeIfNeeded run.
     */
    private void reset() {
        this.problems = 0;
        this.problemLocation = null;
        this.problemSecondaryLocation = null;
    }

    /**
     * Rewrites the version of every index found for the private consumer and, when multi-indexing
     * is enabled, for each application passing the same key filters as needMerge. The updates run
     * between creating and deleting the marker, so a failed update blocks the next run the same
     * way a failed merge does.
     */
    private void updateVersion(String indexRootDirectory, String contextRoot) throws TeamRepositoryException {
        String canonicalIndexRootDirectory;

        try {
            canonicalIndexRootDirectory = new File(indexRootDirectory).getCanonicalPath();
        } catch (IOException e) {
            canonicalIndexRootDirectory = indexRootDirectory;
        }

        getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.PreparingUpdateIndexes"), canonicalIndexRootDirectory)); //$NON-NLS-1$

        long migrationStart = getService(ITimeService.class).getCurrentTimeMillis();
        int length = JFSConstants.INDEX_LOCATION_NAMES.length;
        List<List<IndexInfo>> allIndexesToUpdate = new ArrayList<List<IndexInfo>>(length);
        for (int i = 0; i < length; ++i) {
            allIndexesToUpdate.add(new ArrayList<IndexInfo>());
        }

        collectIndexesToUpdate(indexRootDirectory, "internal_consumer", allIndexesToUpdate); //$NON-NLS-1$
        // Without multi-indexing, only the private consumer's indexes are updated.
        if (HttpIndexingService.ENABLE_MULTI_INDEXING) {
            DeferredDeletionMarker marker = new DeferredDeletionMarker(getService(IInternalTransactionService.class), getService(IPersistentMappingService.class));
            Set<String> keysToIgnore = marker.getDeferredConsumerKeys();
            IDataQuery query = Queries.getAllAuthKeysFromUnarchivedStorageAreasAndBaselinesQuery();
            IDataQueryResult result = getService(IServerQueryService.class).queryData(query, IServerQueryService.EMPTY_PARAMETERS);
            try {
                while (result.hasNext()) {
                    String consumerKey = result.nextDataRow().getString(0);
                    try {
                        if (IndexUtil.isPrivateApp(consumerKey, this.oAuthProviderService)) {
                            continue;
                        }
                    } catch (IllegalArgumentException e) {
                        // Invalid consumer key, ignore it.
                        continue;
                    }
                    if (keysToIgnore.contains(consumerKey)) {
                        continue;
                    }

                    collectIndexesToUpdate(indexRootDirectory, consumerKey, allIndexesToUpdate);
                }
            } finally {
                result.close();
            }
        }

        getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.StartUpdateIndexes"), canonicalIndexRootDirectory)); //$NON-NLS-1$
        File privateIndexRootFile = new File(getConsumerIndexRoot(indexRootDirectory, "internal")); //$NON-NLS-1$
        createMergeMarkerFile(privateIndexRootFile);

        // The updates run location by location, and within each location in collection order,
        // private consumer first.
        for (int i = 0; i < length; ++i) {
            List<IndexInfo> indexesToUpdate = allIndexesToUpdate.get(i);
            for (IndexInfo indexToUpdate : indexesToUpdate) {
                updateVersion(indexToUpdate);
            }
        }

        deleteMergeMarkerFile(privateIndexRootFile);

        long migrationEnd = getService(ITimeService.class).getCurrentTimeMillis();
        getLog().info(NLS.bind(Messages.getServerString("MergeIndexService.DoneUpdateIndexes"), canonicalIndexRootDirectory, migrationEnd - migrationStart)); //$NON-NLS-1$
    }

    /**
     * Hands one index's version update to the service for its type. Exceptions are wrapped after
     * the matching code is recorded, and types other than 0 and 1 are left unchanged.
     */
    private void updateVersion(IndexInfo indexToUpdate) throws TeamRepositoryException {
        switch (indexToUpdate.indexType) {
        case 0: {
            IRDFService rdfService = getService(IRDFService.class);
            try {
                rdfService.updateIndexVersion(indexToUpdate);

            } catch (JenaException e) {
                this.problems |= MP_JENA_EXCEPTION;
                throw new TeamRepositoryException(e);

            } catch (IIndexPropertyManager.IndexPropertyException e) {
                this.problems |= MP_INDEX_PROPERTY_EXCEPTION;
                throw new TeamRepositoryException(e);
            }
        }
            break;

        case 1: {
            ILuceneService luceneService = getService(ILuceneService.class);
            try {
                luceneService.updateIndexVersion(indexToUpdate);
            } catch (IOException e) {
                this.problems |= MP_IO_EXCEPTION;
                throw new TeamRepositoryException(e);
            }
        }
            break;
        }
    }
}
