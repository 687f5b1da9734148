/*
 * An abstract indexing agent that keeps the history index of baselines, paired with a live agent
 * that supplies its consumer key. perform routes each task by kind. Create, update and delete work
 * parses a baseline's content with a pooled SAX reader, and the handlers call the abstract
 * createBaselineIndex or deleteBaselineIndex once for each rdf:resource reference. After a
 * baseline is handled, and unless the task was canceled, the agent records that baseline's
 * modified time and revision URI as the last processed point. Before the work starts, progress
 * totals are put in currentWorkAmount by counting references in the same way.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class HistoryAgent extends AbstractIndexAgent {
	/**
	 * The value returned by indexerMode.
	 */
	public static final String MODE = "history"; //$NON-NLS-1$
	protected LiveIndexAgent liveAgent;
	/**
	 * Both counters are created in the constructor, under the text or RDF group chosen by scope.
	 */
	private final IRangeCounter historyReindexCounter;
	private final IIntegralRangeCounter historicalIndexingCounter;
	
	public HistoryAgent(HttpIndexingService indexingService, String name, boolean migrationInProgress, LiveIndexAgent liveAgent) {
		super(indexingService, name, migrationInProgress);
		this.liveAgent = liveAgent;
		final String indexName = getIndexName();
		// scope 1 is the text index, every other scope the RDF index
		final String groupName = scope() == IHttpIndexingService.S_SEARCH ? TEXT_INDEX_COUNTER_NAME : RDF_INDEX_COUNTER_NAME_1 ;
		this.historicalIndexingCounter = counterService.createIntegralRangeCounter(groupName, indexName, INDEXING_FACET);
		this.historyReindexCounter = counterService.createRangeCounter(groupName, indexName, REINDEX_STATS_FACET);
	}
	
	/**
	 * True only when the live agent registered for this scope and the resource's consumer key has
	 * this very instance as its history agent. If no live agent is registered, the answer is
	 * false.
	 */
	protected boolean belongsToThisAgent(IResource resource, IndexingContext indexingContext) {
	    String consumerKey = indexingContext.getConsumerKey(resource);
	    if (consumerKey == null) // no consumer key: treat the resource as belonging to this agent
	        return true;
	    LiveIndexAgent indexAgent = indexingService.getLiveIndexAgent(scope(), consumerKey);
	    if (indexAgent == null || indexAgent.getHistoryAgent() != this) // just call the history agent to which it belongs to
	        return false;
	    return true;
	}
	
	/*
	 * Creates the history index entries for the given baselines, or for all
	 * non-archived baselines when none are given.
	 */
	private int createAllBaselineIndexes(String[] baselines, Task task) throws TeamRepositoryException {
		// Cancellation is checked only here; later in the loop, createBaselineInHistoryIndex
		// returns 0 once the task is canceled, so the loop runs on without doing any work.
		if (task.isCanceled())
			return 0;
		int worked = 0;
		if (baselines == null)
			baselines = getAllBaselineUris(task.timestamp());
		IndexingContext context = indexingService.getIndexingContext();
		for (int i = 0, last = baselines.length - 1; i <= last; i++) {
			IResource baselineResource = null;
			try {
				baselineResource = context.getResource(baselines[i]);
				if (baselineResource != null && !baselineResource.isArchived() && belongsToThisAgent(baselineResource, context))
					worked += createBaselineInHistoryIndex(baselineResource, false, task);
			} catch (TeamRepositoryException e) {
				continue;
			} finally {
				// The timestamp is recorded for every baseline that was fetched, including
				// archived ones and ones owned by another agent, but not when getResource threw.
				if (baselineResource != null && !task.isCanceled())
					setLastProcessedTimestamp(baselineResource.getModified().getTime(), HttpResourceUtil.getRevisionURI(baselineResource));
			}
		}
		return worked;
	}

	/*
	 * Creates the description index entries for all non-archived baselines.
	 */
	protected int createAllBaselineDescriptionsIndexes(Task task) throws TeamRepositoryException {
		// Always queries every non-archived baseline with the task timestamp as its parameter;
		// there is no list of baselines to pass.
		String[] baselines = getAllBaselineUris(task.timestamp());
		int worked = 0;

		IndexingContext context = indexingService.getIndexingContext();
		for (int i = 0, last = baselines.length - 1; i <= last; i++) {
			try {
				IResource baselineResource = context.getResource(baselines[i]);
				if (baselineResource == null || baselineResource.isArchived())
					continue;
				try {
					if (belongsToThisAgent(baselineResource, context))
						worked += createBaselineDescriptionIndex(baselineResource, task);
				} finally {
					// The progress point is advanced even for baselines that belong to another
					// agent, so they are not picked up again.
					if (task != null && !task.isCanceled())
						setLastProcessedTimestamp(baselineResource.modified().getTime(), HttpResourceUtil.getRevisionURI(baselineResource));
				}
			} catch (TeamRepositoryException e) {
				continue;
			}
		}
		return worked;
	}

	/**
	 * Returns the number of entries indexed for the baseline's description.
	 */
	protected abstract int createBaselineDescriptionIndex(IResource baselineResource, Task task);
	
	
	/**
	 * Parse the many baseline references within the baseline resource. For
	 * each reference, create a new index entry with the data for the baseline
	 * reference.
	 * 
	 * @param baselineResource The baseline resource to index
	 * @param isUpdate True if the baseline is being updated
	 * @param task The task being performed
	 * @return The number of baseline references indexed
	 */
	protected int createBaselineInHistoryIndex(final IResource baselineResource, final boolean isUpdate, final Task task) {
		int total = 0;
		InputStream inputStream = null;
		XMLReader reader = null;
		try {
			IndexingContext context = indexingService.getIndexingContext();
			// Checked before a reader is taken from the pool; a canceled task returns 0 at once.
			if (task.isCanceled())
				return total;
			reader = context.getReaderPool().getReader();
			// The repository JPI length is passed through the handler to each createBaselineIndex
			// call.
			final int repoLocationLength = context.getRepositoryJPI().length();
			final HistoricalIndexHandler handler = new HistoricalIndexHandler(this, context, repoLocationLength, task);
			inputStream = context.contentAsInputStream(baselineResource);
			reader.setContentHandler(handler);
			InputSource inputSource = new InputSource(inputStream);
			// The parser is told the content's declared character encoding so that the bytes of
			// the stream are decoded correctly.
			inputSource.setEncoding(baselineResource.getContent().getCharacterEncoding());
			reader.parse(inputSource);
			// Only reached when the parse finishes; if it throws, the method returns 0 even though
			// the handler may already have created some entries.
			total += handler.total;
		} catch (Exception e) {
			indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorCreatingBaseline"), e); //$NON-NLS-1$
		} finally {
			// The reader goes back to the pool and the stream is closed on every path, so a failed
			// parse does not use up the pool.
			indexingService.getIndexingContext().getReaderPool().returnReader(reader);
			close(inputStream);
		}
		return total;
	}

	@Override
	protected int defaultRestartMode() {
		// History agents ask for no restart task by default.
		return Task.K_NONE;
	}

	@Override
	protected abstract void startBulk(long since);
	@Override
	protected abstract void commitBulk();

	protected abstract int deleteAllBaselineIndexes(String[] baselines, Task task);
	/**
	 * Parse the many baseline references within the baseline resource and
	 * delete the index entries for each reference.
	 * 
	 * @param baselineResource The baseline resource whose index entries are deleted
	 * @param task The task being performed
	 * @return The number of baseline references deleted
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	protected int deleteBaselineInHistoryIndex(final IResource baselineResource, final Task task) throws SAXException, ParserConfigurationException,
	    IOException {
		InputStream inputStream = null;
		XMLReader reader = null;
		try {
			IndexingContext context = indexingService.getIndexingContext();
			if (task.isCanceled())
				return 0;
			reader = context.getReaderPool().getReader();
			final int repoLocationLength = context.getRepositoryJPI().length();
			final DeleteBaselineHandler handler = new DeleteBaselineHandler(this, context, repoLocationLength, task);
			inputStream = context.contentAsInputStream(baselineResource);
			reader.setContentHandler(handler);
			InputSource inputSource = new InputSource(inputStream);
			inputSource.setEncoding(baselineResource.getContent().getCharacterEncoding());
			reader.parse(inputSource);
			// The number of references deleted successfully; failures were logged by the handler.
			return handler.total;
		} finally {
			indexingService.getIndexingContext().getReaderPool().returnReader(reader);
			close(inputStream);
		}
	}
	protected abstract void createBaselineIndex(String resourceURI, IndexingContext context, int repoLocationLength, Task task) throws TeamRepositoryException;
	protected abstract void deleteBaselineIndex(String resourceURI, final IndexingContext context, final int repoLocationLength, final Task task)
		throws TeamRepositoryException;
	
	@Override
	public String getConsumerKey() {
		// A history agent has no consumer key of its own; it uses its live agent's.
		return liveAgent.getConsumerKey();
	}

	@Override
	protected int getLiveIndex() {
		// One less than the value the base class computes.
		return super.getLiveIndex() - 1;
	}

	@Override
	protected String indexerMode() {
		return MODE;
	}
	
	@Override
	public boolean hasProcessedAllChangeEventsUpUntil(long timestamp) {
		// True only when the live agent and this agent have both processed events up to the
		// timestamp.
		if (liveAgent.hasProcessedAllChangeEventsUpUntil(timestamp) && super.hasProcessedAllChangeEventsUpUntil(timestamp)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected int indexMigration(final float lastPersistedVersion, Task task) {
    	int total = 0;
		// Only a last persisted version of exactly 2.0 triggers work: the progress point is reset
		// and description indexes are built for every baseline. Any other version returns 0.
		if (lastPersistedVersion == 2F) {
			try {
				resetLastProcessedTimestamp();
				total += createAllBaselineDescriptionsIndexes(task);
			} catch (TeamRepositoryException e) {
				indexingService.getLog().error("", e); //$NON-NLS-1$
			}
		}
		return total;
	}
	
	@Override
	protected boolean isLive() {
		return false;
	}

	@Override
	public synchronized int pendingTasksCount() {
		// startTask and endTask are inclusive bounds. Example: start 5 and end 7 give 3 tasks, and
		// start 8 with end 7 gives 0.
		if (startTask > endTask)
			return 0;
		return endTask - startTask + 1;
	}

	@Override
	public int perform(final Task task) {
	    // A canceled task is dropped before dispatch and counts as no work.
	    if (task.isCanceled())
	        return 0;
		switch (task.kind()) {
		case Task.K_CRASH_RECOVERY:
			return performCrashRecovery(task);
		case Task.K_CREATE_BASELINE:
			return performCreateBaseline(task);
		case Task.K_UPDATE_BASELINE:
			return performUpdateBaseline(task);
		case Task.K_DELETE_BASELINE:
			return performDeleteBaseline(task);
		case Task.K_REINDEX_BASELINE:
		case Task.K_EMPTY_INDEX:
		case Task.K_INITIAL_EMPTY_INDEX:
			// Tasks of these three kinds must be ReindexTask instances, or the cast throws
			// ClassCastException; likewise K_MIGRATION needs a MigrationTask.
			return performReindexBaseline((ReindexTask) task);
		case Task.K_MIGRATION:
			return performMigration((MigrationTask) task);
        case Task.K_DELETE_HISTORY:
            return performDeleteHistory(task);
        case Task.K_CLEANUP_UNUSED_VERSIONS:
            return performCleanUpUnusedVersion();
        case Task.K_INDEXES_COMPACTION:
            return performIndexCompaction();
        // Unknown kinds do nothing and return 0.
        default:
		}
		return 0;
	}

	@Override
	public synchronized void request(Task task) {
		// While a rebuild task is set, new requests are dropped rather than queued.
		if (rebuildTask == null) {
			super.request(task);
		}
	}
	
	private int performCrashRecovery(Task task) {
		int total = 0;
		if (task.isCanceled())
		    return total;
		try {
			// The agent is reset, then all baselines are counted for progress and then indexed
			// again; an exception at any step is logged and leaves the total at what was added
			// before it.
			reset();
			currentWorkAmount = getAllBaselineResourcesCount(null, task.timestamp());
			total += createAllBaselineIndexes(null, task);
		} catch (Exception e) {
			indexingService.getLog().error("", e); //$NON-NLS-1$
		}
		return total;
	}
	
	/*
	 * Handle the creation of new baseline resources
	 */
	private int performCreateBaseline(Task task) {
		int worked = 0;
		IResource baselineResource = null;
		try {
			IndexingContext context = indexingService.getIndexingContext();
			baselineResource = context.getResource(task.resourceURI());
			// The finally block still runs on this return, so an archived baseline still moves the
			// progress point forward.
			if (baselineResource == null || baselineResource.isArchived()) {
				// nothing to index for a missing or archived baseline
				return 0;
			}
			// The reference count is stored before indexing so that progress can be measured
			// against it.
			currentWorkAmount = getBaselineResourcesCount(baselineResource);
			return createBaselineInHistoryIndex(baselineResource, false, task);
		} catch (Exception e) {
			indexingService.getLog().warn(Messages.getServerString("AbstractIndexAgent.ErrorBaselineCreation"), e); //$NON-NLS-1$
		} finally {
			if (baselineResource != null && !task.isCanceled()) {
				setLastProcessedTimestamp(baselineResource.modified().getTime(), HttpResourceUtil.getRevisionURI(baselineResource));
			}
		}
		return worked;
	}
	/*
	 * Handle the delete of existing baseline resources
	 */
	private int performDeleteBaseline(Task task) {
		// Deletion applies only to baselines that are now archived; a baseline that is still live
		// returns 0 and its entries stay in the index.
		int worked = 0;
		IResource baselineResource = null;
		try {
			IndexingContext context = indexingService.getIndexingContext();
			baselineResource = context.getResource(task.resourceURI());
			if (baselineResource == null || !baselineResource.isArchived()) {
				// only archived baselines are removed from the index
				return 0;
			}
			currentWorkAmount = getBaselineResourcesCount(baselineResource);
			worked += deleteBaselineInHistoryIndex(baselineResource, task);
		} catch (Exception e) {
			indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorBaselineDeletion"), task.resourceURI()), e); //$NON-NLS-1$
		} finally {
			if (baselineResource != null && !task.isCanceled()) {
				setLastProcessedTimestamp(baselineResource.modified().getTime(), HttpResourceUtil.getRevisionURI(baselineResource));
			}
		}
		return worked;
	}

	private int performMigration(MigrationTask task) {
		return indexMigration(task.lastPersistedVersion(), task);
	}
	
	/*
	 * Re-indexes the baselines listed in the task, or all baselines when the
	 * task lists none.
	 */
	private int performReindexBaseline(final ReindexTask task) {
	    // A null list means every non-archived baseline, both for counting and for indexing.
	    String[] baselines = task.baselineLocations;
		int worked = 0;
		
		// When the agent cannot connect, nothing is done and the progress point stays where it is.
		if (cannotConnect())
		    return worked;
		
		IResource reindexResource = null;
		try {
			long start = System.currentTimeMillis();
			// Example: K_EMPTY_INDEX skips the delete step because the index is already empty, but
			// still logs the stop; K_INITIAL_EMPTY_INDEX skips both; K_REINDEX_BASELINE does both.
			boolean notInitialEmptyIndex = task.kind() != Task.K_INITIAL_EMPTY_INDEX;
			boolean notEmptyIndex = task.kind() != Task.K_EMPTY_INDEX;
			IndexingContext context = indexingService.getIndexingContext();
			final String resourceURI = task.resourceURI();
			if (resourceURI != null)
				reindexResource = context.getResource(resourceURI);
			context.clearFrontSideURLCache(null);
			currentWorkAmount = getAllBaselineResourcesCount(baselines, task.timestamp());
			
			if (notInitialEmptyIndex && notEmptyIndex) {
			    // first remove existing resource files in the index
			    logReindexStart();
			    worked += deleteAllBaselineIndexes(baselines, task);
			}
			// Set after the delete step and before creation, so it stays true even if creation
			// then fails.
			hasReindexed = true;
			/*
			 * Now go through all the baselines and create an index resource for
			 * each baseline reference in them
			 */
			worked += createAllBaselineIndexes(baselines, task);
			if (!task.isCanceled()) {
				// if task was canceled, the reindex statistics would be
				// incorrect
				long time = System.currentTimeMillis() - start;
				if (notInitialEmptyIndex)
					logReindexStop(time);

				// Example: 2500 ms is recorded as 2.5 seconds.
				double timeInSec = time / 1000.0;
				counterService.updateCounter(historyReindexCounter, timeInSec);
			}
		} catch (Exception e) {
			indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorDuringBaselineReindexing"), e); //$NON-NLS-1$
		} finally {
			// The progress point moves only when the task named a resource that could be fetched.
			if (!task.isCanceled() && reindexResource != null)
				setLastProcessedTimestamp(reindexResource.modified().getTime(), HttpResourceUtil.getRevisionURI(reindexResource));
		}
		return worked;
	}
	
	/*
	 * Handle the update (modification) of existing baseline resources
	 */
	private int performUpdateBaseline(Task task) {
		int worked = 0;
		IResource baselineResource = null;
		try {
			IndexingContext context = indexingService.getIndexingContext();
			baselineResource = context.getResource(task.resourceURI());
			if (baselineResource == null)
				return 0; // baseline resource might have been deleted
			currentWorkAmount = getBaselineResourcesCount(baselineResource);
			// Archived and live baselines are both handled here, so one update task either removes
			// or rebuilds entries.
			if (baselineResource.isArchived()) {
				// remove the existing index entries of the archived baseline
				worked += deleteBaselineInHistoryIndex(baselineResource, task);
			} else {
				// An exception from either branch is logged, and the count keeps whatever was
				// added before it.
				worked += createBaselineInHistoryIndex(baselineResource, true, task);
			}
		} catch (Exception e) {
			indexingService.getLog().error("", e); //$NON-NLS-1$
		} finally {
			if (baselineResource != null && !task.isCanceled()) {
				setLastProcessedTimestamp(baselineResource.modified().getTime(), HttpResourceUtil.getRevisionURI(baselineResource));
			}
		}
		return worked;
	}

	/**
	 * An overridable hook; by default nothing is cleaned up and the result is 0.
	 */
	protected int cleanUpUnusedVersion() {
	    return 0;
	}
	/**
	 * An overridable hook; by default no compaction happens and the result is 0.
	 */
	protected int indexesCompaction() {
        return 0;
    }
	private int performCleanUpUnusedVersion() {
        return cleanUpUnusedVersion();
    }
	private int performIndexCompaction() {
		return indexesCompaction();
    }
	
    /**
     * Counts references with the same dc:references and rdf:resource rule as the indexing
     * handlers, without touching the index, to size progress.
     */
    private class ResourcesCountHandler extends DefaultHandler {
        private int total = 0;

        ResourcesCountHandler() {
        }

        /**
         * Same matching as HistoricalIndexHandler.getReferenceValue: first attribute in the RDF
         * namespace with local name "resource".
         */
        String getReferenceValue(Attributes attributes) {
            for (int i = 0; i < attributes.getLength(); ++i) {
                if (attributes.getURI(i).equals(RDF.getURI()) && attributes.getLocalName(i).equals(HistoricalIndexHandler.RDF_RESOURCE_NAME))
                    return attributes.getValue(i);
            }
            return null;
        }

        public int count() {
            return total;
        }

        @Override
        public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            if ("dc:references".equals(name)) { //$NON-NLS-1$
                String revisionSpecificFullURI = getReferenceValue(attributes);
                if (revisionSpecificFullURI != null)
                    ++total;
            }
        }
    }

    /**
     * Any failure is logged as a warning naming the baseline's URI, and the result is 0; counts
     * from a partial parse are dropped.
     */
    protected int getBaselineResourcesCount(IResource baselineResource) {
        int total = 0;
        InputStream inputStream = null;
        XMLReader reader = null;
        try {
            IndexingContext context = indexingService.getIndexingContext();
            reader = context.getReaderPool().getReader();
            final ResourcesCountHandler handler = new ResourcesCountHandler();
            inputStream = context.contentAsInputStream(baselineResource);
            reader.setContentHandler(handler);
            InputSource inputSource = new InputSource(inputStream);
            inputSource.setEncoding(baselineResource.getContent().getCharacterEncoding());
            reader.parse(inputSource);
            return handler.count();
        } catch (Exception e) {
            indexingService.getLog().warn(
                            NLS.bind(Messages.getServerString("AbstractIndexAgent.CannotCountResourcesInBaseline"), baselineResource.getUri()), e); //$NON-NLS-1$
        } finally {
            indexingService.getIndexingContext().getReaderPool().returnReader(reader);
            close(inputStream);
        }
        return total;
    }

    /**
     * Reads the first column of each row, in the order the query returns them. The result is
     * closed even if reading fails.
     */
    private String[] getAllBaselineUris(long until) throws TeamRepositoryException {
		IDataQuery query = Queries.getAllNonArchivedJFSBaselines();
		Object[] untilParam = { new Timestamp(until) };
		IDataQueryResult result = serverQueryService.queryData(query, untilParam);
		List<String> baselineUris = new ArrayList<String>();
		try {
			while (result.hasNext()) {
				String baselineUri = result.nextDataRow().getString(0);
				baselineUris.add(baselineUri);
			}
		} finally {
			result.close();
		}
		return baselineUris.toArray(new String[baselineUris.size()]);
	}

    /**
     * Uses the same filter as createAllBaselineIndexes (present, not archived, owned by this
     * agent), so the total matches what indexing will process. A baseline that cannot be fetched
     * adds 0.
     */
    public int getAllBaselineResourcesCount(String[] baselines, long timestamp) throws TeamRepositoryException {
        int worked = 0;
        if(baselines==null){
            IDataQuery query = Queries.getAllNonArchivedJFSBaselines();
            Object[] untilParam = { new Timestamp(timestamp) };
            IDataQueryResult result = serverQueryService.queryData(query, untilParam);
            List<String> baselineUris = new ArrayList<String>();
            try {
                while (result.hasNext()) {
                    String baselineUri = result.nextDataRow().getString(0);
                    baselineUris.add(baselineUri);
                }
            } finally {
                result.close();
            }
            baselines=baselineUris.toArray(new String[baselineUris.size()]);
        }
        IndexingContext context = indexingService.getIndexingContext();
        for (int i = 0, last = baselines.length - 1; i <= last; i++) {
            try {
                IResource baselineResource = context.getResource(baselines[i]);
                if (baselineResource != null && !baselineResource.isArchived() && belongsToThisAgent(baselineResource, context))
                    worked += getBaselineResourcesCount(baselineResource);
            } catch (TeamRepositoryException e) {
                continue;
            }
        }
        return worked;
    }
    
    private int performDeleteHistory(Task task) {
        // The task's resource URI is passed on as the repository URI whose history data is
        // deleted.
        return deleteAllDataInHistoryIndex(task.resourceURI(), task);
    }
    
    protected abstract int deleteAllDataInHistoryIndex(String repoURI, Task task);
    
    /**
     * Times are skipped during a reindex, so reindex runs do not go into the incremental indexing
     * counter.
     */
    protected void updateHistoricalIndexingCounter(long time) {
        if (!inReindex)
            counterService.updateIntegralRangeCounter(historicalIndexingCounter, time);
    }
}
