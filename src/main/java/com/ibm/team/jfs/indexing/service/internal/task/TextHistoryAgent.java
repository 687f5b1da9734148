/*
 * Maintains a Lucene-backed history search index for revision-specific resources and baselines,
 * passing this agent's index number to ILuceneService for every storage operation.
 * createBaselineInHistoryIndex opens a shared IndexReader and a ReferenceCollector as fields and
 * runs the superclass pass over the baseline. Afterwards it writes the collected references as
 * baseline description documents, and both fields are cleared in finally. Deletion works the same
 * way: the baseline's documents are removed, then a shared reader is held while the superclass
 * pass runs. createBaselineIndex and deleteBaselineIndex read these fields, so they work only
 * inside those windows.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.indexing.service.internal.text.ReferenceCollector;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;

@SuppressWarnings("restriction")
public class TextHistoryAgent extends HistoryAgent {

    private static final String PROGRESS_NAME= "jazz:searchHistoryIndexer"; //$NON-NLS-1$
    private static final String INDEX_AGENT_NAME = "text history"; //$NON-NLS-1$

    private ILuceneService luceneService;
    
    /**
     * Non-null only while createBaselineInHistoryIndex or deleteBaselineInHistoryIndex is running.
     * It is reused for every exists and isReferenced check in that run and closed in their finally
     * blocks.
     */
    private IndexReader sharedReader;
    
    /**
     * True only for the duration of createBaselineDescriptionIndex. While it is set,
     * createBaselineIndex still records each revision reference but never adds a version document.
     */
    private boolean indexBaselineDescriptionOnly = false;
    
    /**
     * Non-null only during createBaselineInHistoryIndex. createBaselineIndex dereferences it
     * without a check.
     */
    private ReferenceCollector refCollector;

    public TextHistoryAgent(HttpIndexingService indexingService, String name, ILuceneService luceneService, int index, boolean isMigrationInProgress, TextIndexAgent liveAgent) {
        super(indexingService, name, isMigrationInProgress, liveAgent);
        this.luceneService = luceneService;
        this.index = index;
    }

    protected String agentName() {
        return INDEX_AGENT_NAME;
    }

    @Override
    public boolean cannotConnect() {
        // Reports a connection problem if the Lucene service says so, or if any bit of
        // CannotConnectMask is set in the agent's problem flags.
        return (luceneService.cannotConnect(getIndex()) || (indexAgentProblemFlag & IndexAgentProblem.CannotConnectMask) != 0);
    }

    /**
     * Returns false only when collectFields fails, after closing the collector's field readers. It
     * returns true otherwise, including for an empty collector and when replacing the uri fields
     * throws, which is only logged. The historical counter is updated only for a non-empty
     * collector.
     */
    boolean collectHistoricalFields(FieldCollector fieldCollector, IResource historicalResource, String historicalResourceURI, Task task) {
        long start = System.currentTimeMillis();
        if (collectFields(fieldCollector, historicalResource, IResourceIndexer.F_HISTORY | IResourceIndexer.F_NO_SCHEMA, task, indexingService.getIndexingContext())) {
            // The stopwatch is restarted, so the recorded time covers only the uri rewriting
            // below.
            start = System.currentTimeMillis();  //stopwatch does not include liveVersion collection time
            if (!fieldCollector.isEmpty()) {
                try {
                    //Replace the uri field of every subject with the revision-specific URI
                    for (String subj : fieldCollector.getSubjects()) {
                        // Each subject's uri is replaced by the revision URI, so the stored
                        // document identifies the revision rather than the live resource.
                        fieldCollector.removeFields(subj, "uri"); //$NON-NLS-1$
                        fieldCollector.addField(subj, new Field("uri", historicalResourceURI, Field.Store.YES, Field.Index.NOT_ANALYZED), true); //$NON-NLS-1$
                    }
                    return true;
                } catch (Exception e) {
                    indexingService.getLog().error(Messages.getServerString("TextIndexAgent.UnableToStoreIndexToHistoricalLuceneStore") + fieldCollector, e); //$NON-NLS-1$
                } finally {
                    long time = System.currentTimeMillis() - start;
                    updateHistoricalIndexingCounter(time);
                }
            }
        } else {
            fieldCollector.closeAllFieldReaders();
            return false;
        }
        return true;
    }

    protected void commitBulk() {
    }

    public void connect() {
        luceneService.connect(getIndex());
    }

    public boolean isConnectableIndexes() {
        return luceneService.isConnectableIndexes(getIndex());
    }

    /**
     * Writes one description document for the baseline. It holds the plain uri, the completed
     * storage JPI as baselineDescription, and a reference field tokenized on whitespace from the
     * cached reference text.
     */
    private void createBaselineDescription(IResource baseline, CachedContent cc) throws IOException {
        FieldCollector fieldCollector = new FieldCollector(baseline, indexingService.getIndexingContext());
        String baselineURI = indexingService.getIndexingContext().completeStorageJPI(baseline.getUri());
        fieldCollector.addField(new Field("uri", baseline.getUri(), Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
        fieldCollector.addField(new Field("baselineDescription", baselineURI, Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$

        InputStream is = cc.getInputStream();
        cc.expired();

        // After a successful add the stream is not closed here. It is closed here only when
        // building the field or adding the document throws.
        boolean streamClosed = false;
        try {
            fieldCollector.addField(new Field("reference", new WhitespaceTokenizer(new InputStreamReader(is)))); //$NON-NLS-1$
            luceneService.add(fieldCollector, baseline, getIndex());
            streamClosed = true;
        } finally {
            if (!streamClosed)
                is.close();
        }
    }

    /**
     * checkExisting is passed as false. The flag is reset in finally, so a failing run cannot
     * leave later baseline indexing in description-only mode.
     */
    protected int createBaselineDescriptionIndex(IResource baseline, Task task) {
        try {
            indexBaselineDescriptionOnly = true;
            return this.createBaselineInHistoryIndex(baseline, false, task);
        } finally {
            indexBaselineDescriptionOnly = false;
        }
    }

    /**
     * Splits the full JPI into the revision URI, the live URI and the version. For example,
     * "abcd/r/x?revision=7" with JFSLength 4 finds "?revision=" at 8 and gives "/r/x?revision=7",
     * "/r/x" and "7". Requiring JFSLength < versionIndex keeps the live URI non-empty.
     */
    public void createBaselineIndex(String historicalFullJPI, IndexingContext context, int JFSLength, Task task) throws TeamRepositoryException {
        long startMillis = System.currentTimeMillis();
        if (task.isCanceled())
            return;
        
        int versionIndex = historicalFullJPI.indexOf("?revision="); //$NON-NLS-1$
        if (versionIndex >= 0 && JFSLength < versionIndex) {
            String historicalResourceURI = historicalFullJPI.substring(JFSLength);
            String liveResourceURI = historicalFullJPI.substring(JFSLength, versionIndex);
            // Out-of-scope resources return before the reference is recorded, and they are not
            // counted in the stats.
            if (!context.shouldIndex(liveResourceURI, this.scope())) 
                return;
            String versionUUID = historicalFullJPI.substring(versionIndex + "?revision=".length()); //$NON-NLS-1$

            IResource liveResource = context.getResource(liveResourceURI);
            // The reference is recorded before the ownership and existence checks. The baseline
            // description therefore lists every in-scope revision, including ones already indexed
            // or owned by another agent.
            refCollector.addReference(historicalResourceURI);
            if ((liveResource != null) && (context.getRevisionSpecificResource(liveResource, versionUUID) != null) && liveAgent.belongsToThisAgent(liveResource,context)) {
                // An already indexed revision, or description-only mode, returns early and skips
                // the stats update and the work decrement.
                if (indexBaselineDescriptionOnly || luceneService.exists(historicalResourceURI, sharedReader, getIndex())) {
                    //don't reindex, just let the outer loop know we hit one!
                    return;
                }

                IResource historicalResource = context.getRevisionSpecificResource(liveResource, versionUUID);
                //don't include archived resources as part of history search
                if (historicalResource != null && !historicalResource.isArchived()) { 
                    FieldCollector fieldCollector = new FieldCollector(historicalResource, context);
                    if (collectHistoricalFields(fieldCollector, historicalResource, historicalResourceURI, task)) {
                        luceneService.add(fieldCollector, historicalResource, getIndex());
                    }
                }
            }
        }
        // Reached for a malformed JPI, for a failed ownership or revision lookup, for an archived
        // revision, or after a new version document is processed.
        updateStats(startMillis, 1);
        currentWorkAmount = currentWorkAmount-1;
    }
    
    @Override
    protected int createBaselineInHistoryIndex(IResource baseline, boolean checkExisting, Task task) {
        // Pending changes are persisted first, and the shared reader is opened afterwards for the
        // exists checks made during the pass.
        persist(); 
        // Stays 1 if an IOException occurs before the superclass pass returns. Only a missing
        // reader yields 0.
        int workDone = 1;
        try {
            try {
                sharedReader = luceneService.getIndexReader(getIndex()); //shared IndexReader for multiple versions being processed in the same transaction
                // With no reader, nothing is collected and no description is written, and the
                // finally block still clears refCollector.
                if (sharedReader == null)
                    return 0;
                refCollector = new ReferenceCollector(indexingService.getService(ICachedContentService.class), 
                        luceneService.getMaxFieldLength(getIndex()));
                refCollector.startColllecting();
                try {
                    workDone = super.createBaselineInHistoryIndex(baseline, checkExisting, task);
                }
                finally {
                    // Collecting is stopped even if the superclass pass throws. In that case no
                    // description documents are written.
                    refCollector.stopCollecting();
                }
                // The main reference content and each extra content chunk become separate
                // documents, all carrying the same baseline uri.
                createBaselineDescription(baseline, refCollector.getResourceReferences());
                List<CachedContent> extraResourceReferences = refCollector.getExtraResourceReferences();
                if (extraResourceReferences != null) {
                    for (CachedContent contentReference : extraResourceReferences) {
                        createBaselineDescription(baseline, contentReference);
                    }
                }
            } finally {
                // Cleared so that a later call outside this window cannot add to a finished
                // collection.
                refCollector = null;
                if (sharedReader != null) {
                    sharedReader.close();
                    sharedReader = null;
                }
            }
        } catch (IOException e) {
            // Failures while writing descriptions or closing the reader are logged, and the work
            // count is still returned.
            indexingService.getLog().error(NLS.bind(Messages.getServerString("TextIndexAgent.ErrorTaggingIndex"), baseline.getUri()), e); //$NON-NLS-1$
        }
        return workDone;
    }

    /**
     * With a URI list, it deletes the history of each baseline that belongs to this agent and
     * returns 1. With a null list, it clears the last-processed progress and resets the whole
     * index instead.
     */
    protected int deleteAllBaselineIndexes(String[] uris, Task task) {
        if (task.isCanceled())
            return 0;

        try {
            if (uris != null) {
                IndexingContext context = indexingService.getIndexingContext();
                for (String uri: uris) {
                    IResource baselineResource = context.getResource(uri);
                    if (! belongsToThisAgent(baselineResource, context))
                        continue;
                    // The work amount is raised for each baseline only while its deletion runs, so
                    // it reflects deletions still in progress.
                    currentWorkAmount = currentWorkAmount+1;
                    deleteBaselineInHistoryIndex(baselineResource, task);
                    currentWorkAmount = currentWorkAmount-1;
                }
                return 1;
            }
            // Progress is reset under the lock to timestamp 0 and an empty URI list, consistent
            // with the wiped index.
            synchronized (lastProcessedLock) {
                lastProcessedTimestamp = 0;
                lastProcessedTimestampURIs = new ArrayList<String>(3);
                logLastProcessedReset();
            }
            luceneService.reset(getIndex());
        } catch (Exception e) {
            indexingService.getLog().error(Messages.getServerString("TripleIndexAgent.UnableToDeleteAllBaselineIndexesInTripleStore"), e); //$NON-NLS-1$
        }
        return 1;
    }

    /**
     * Uses sharedReader for the isReferenced check, so it works only within
     * deleteBaselineInHistoryIndex. A version document is kept while isReferenced still reports a
     * reference to it, for example from another baseline's description.
     */
    protected void deleteBaselineIndex(String historicalFullJPI, IndexingContext context, int JFSLength, Task task) throws TeamRepositoryException {
        if (task.isCanceled())
            return;

        int versionIndex = historicalFullJPI.indexOf("?revision="); //$NON-NLS-1$
        // A JPI without "?revision=", or with the marker at or before JFSLength, is ignored.
        if (versionIndex < 0 || JFSLength >= versionIndex)
            return;

        String historicalResourceURI = historicalFullJPI.substring(JFSLength);
        String liveResourceURI = historicalFullJPI.substring(JFSLength, versionIndex);
        String versionUUID = historicalFullJPI.substring(versionIndex + "?revision=".length()); //$NON-NLS-1$

        IResource liveResource = context.getResource(liveResourceURI);
        if (liveResource != null) {
            IResource historicalResource = context.getRevisionSpecificResource(liveResource, versionUUID);
            //don't include archived resources as part of history search
            if (historicalResource != null && !historicalResource.isArchived()) {
                if (! luceneService.isReferenced(historicalResourceURI, sharedReader, getIndex())) {
                    luceneService.delete(historicalResourceURI, getIndex());
                }
            }
        }
    }

    protected int deleteBaselineInHistoryIndex(IResource baseline, Task task) {
        int workCount = 0;
        // The baseline's own documents are deleted before persist and before the shared reader is
        // opened, so the reference checks made during the pass run against a reader opened after
        // that deletion.
        luceneService.delete(baseline.getUri(), getIndex());
        
        try {
            persist(); 
            
            try {
                sharedReader = luceneService.getIndexReader(getIndex()); //shared IndexReader for multiple versions being processed in the same transaction
                if (sharedReader == null)
                    return 0;

                // A missing reader returns 0, and otherwise the superclass result is returned. The
                // reader is closed and cleared in finally in both cases.
                return workCount + super.deleteBaselineInHistoryIndex(baseline, task);
            } finally {
                if (sharedReader != null) {
                    sharedReader.close();
                    sharedReader = null;
                }
            }
        } catch (Exception e) {
            indexingService.getLog().error(NLS.bind(Messages.getServerString("TextIndexAgent.ErrorDeletingBaseline"), task.resourceURI()), e); //$NON-NLS-1$
            // On any exception the error is logged with the task's resource URI and 1 is returned.
            return workCount + 1;
        }
    }

    public void diagnose(DiagnosticResult result) {
        super.diagnose(result);
        luceneService.diagnose(getIndex(), result);
    }

    protected void disconnect() {
        luceneService.disconnect(getIndex());
    }

    protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
        return luceneService.findLastProcessedTimestamp(getIndex());
    }

    protected String findIndexRepositoryRootId() {
        return luceneService.findIndexRepositoryRootId(getIndex());
    }

    protected long getIndexSize() {
        return luceneService.getIndexSize(index);
    }

    protected void logConnected(String appAlias) {
        if (appAlias == null) {
            indexingService.getLog().debug("History text indexer for private application has started");//$NON-NLS-1$
        } else {
            indexingService.getLog().debug(new StringBuilder().append("History text indexer for ").append(appAlias).append(" has started").toString());//$NON-NLS-1$//$NON-NLS-2$
        }
    }

    protected void persist() {
        luceneService.persist(getIndex(), ILuceneService.ActionType.NORMAL);
    }

    /**
     * Clearing the problem flags leaves cannotConnect dependent only on the Lucene service until a
     * new problem is flagged.
     */
    public void prepareReindex() {
        luceneService.prepareReindex(getIndex());
        indexAgentProblemFlag = 0;
    }

    protected void forceCannotConnect(boolean forced) {
        luceneService.forceCannotConnect(forced, getIndex());
    }

    public void prepareIndexForReconnection() {
        luceneService.prepareIndexForReconnection(getIndex());
    }

    protected String progressName() {
        return PROGRESS_NAME;
    }

    protected String indexerType() {
        return "text";//$NON-NLS-1$
    }

    @Override
    protected String indexType() {
        return null;
    }

    protected void reset() throws TeamRepositoryException {
        luceneService.reset(getIndex());
    }

    public int scope() {
        return IHttpIndexingService.S_SEARCH;
    }

    public void setLastProcessedTimestamp(long time, String uri) {
        // The superclass updates the timestamp and URI list first, then the same list is written
        // to the index together with the time.
        super.setLastProcessedTimestamp(time, uri);
        luceneService.setLastProcessedTimestamp(time, lastProcessedTimestampURIs, getIndex());
    }

    protected void startBulk(long numBaselines) {
    }

    public void backupIndexes(ZipOutputStream output, String backupId) throws IOException { 
        luceneService.backupIndexes(output, getIndex(),indexingService.backupIndexProgressMap, backupId);
    }
	
	@Override
	protected int deleteAllDataInHistoryIndex(String resourceUri, Task task) {
		if (task.isCanceled())
            return 0;
		
        try {
            IndexingContext context = indexingService.getIndexingContext();
            IResource historyResource = context.getResource(resourceUri);
			if (!belongsToThisAgent(historyResource, context))
				return 0;

			currentWorkAmount++;
			 // Removes every document for this URI, and for an application storage area also every
			 // document stored inside it. The work amount is raised only for the duration of these
			 // deletes.
			 luceneService.deleteAny(resourceUri, getIndex());
			 if (historyResource.isApplicationStorageArea()) {
				 luceneService.deleteAllInside(resourceUri, getIndex());
			 }
			 currentWorkAmount--;
		} catch (Exception e) {
			indexingService.getLog().error(NLS.bind(Messages.getServerString("TextHistoryAgent.ErrorDeletingIndexingDataFromHistory"),resourceUri), e);
		}
		return 1;
	}
	
	@Override
	public long getBackupIndexSize(String backupId) throws IOException {
		return luceneService.getBackupIndexSize(getIndex(), backupId);
	}
	
	@Override
    public void clearBackup(String backupId) throws IOException {
        luceneService.clearBackup(getIndex(), backupId);
    }
}
