package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.indexing.service.IIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Polls the repository for resources modified since modifiedSince and passes them to
 * indexingService as change events, one page of up to 50 at a time. Runs on its own daemon thread
 * until stop().
 */
public class ChangePollingAgent implements Runnable {

	// the number of resource changes to query at once
	private static final int QUERY_MAX_AT_ONCE = 50;	
	
	/**
	 * Exclusive lower bound of the next query. It is advanced to the newest modification time of
	 * each page that was notified.
	 */
	long modifiedSince;
	IndexingService indexingService;
	volatile Thread processingThread;
	/**
	 * Wall-clock time at which the last poll ended. It stays 0 until the first poll completes.
	 */
	public long lastPoll = 0;

	public ChangePollingAgent(IndexingService indexingService, long modifiedSince) {
		this.indexingService = indexingService;
		this.modifiedSince = modifiedSince;
	}

	/**
	 * Poll the database for updates. This queries and notifies listeners
	 * repeatedly, one page of results at a time.
	 */
	void pollForChanges() {
		try {
			IQueryService queryService = (IQueryService) indexingService.getService(IQueryService.class);
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) indexingService.getService(IRepositoryItemService.class);
			IItemQuery getModifiedResourcesQuery = Queries.getAllJFSResourcesModifiedBetweenQuery();

			// capture the time now, so that any updates that might come in after
			// this time will be detected the next time we poll
			long now = System.currentTimeMillis();

			// modifiedSince might be zero if there is no known lower bound, but
			// since our query
			// receives a timestamp the earliest time needs to be non-zero
			// otherwise it won't
			// be considered
			IItemQueryPage page = queryService.queryItems(getModifiedResourcesQuery, new Object[] { new Timestamp(modifiedSince + 1) /* greater than modifiedSince */, new Timestamp(now) }, QUERY_MAX_AT_ONCE);
			// count is the total result size over all pages. fetchSize is the size of the first
			// page and is used as the step between page offsets.
			int count = page.getResultSize();
			int fetchSize = page.getSize();
			int i = 0;

			indexingService.getLog().info("Index polling for changes: processing " + count + " resources.");

			List<IIndexingService.ResourceChange> changes = new ArrayList<IIndexingService.ResourceChange>(QUERY_MAX_AT_ONCE);

			while (i < count) {
				// repeatedly fetch items according to queries, and notify
				// listeners of changes when found
				changes.clear();
				List<?> handles = page.getItemHandles();
				// Complete items are fetched so that the URI, modification time and archived flag
				// are available.
				IItem[] items = repositoryItemService.fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				// keep track of latest timestamp of change we've done
				// processing
				// from the query result, we'll re-run with that timestamp next
				// time
				long largestTimestamp = 0;

				for (int j = 0; j < items.length; ++j) {
					// stop() nulls processingThread, so a stop takes effect in the middle of a
					// page. That page is never notified and modifiedSince is not advanced.
					if (processingThread == null) return;
					IResource resource = (IResource) items[j];
					String resourceURI = resource.getUri();
					long timestamp = resource.modified().getTime();
					if (timestamp > largestTimestamp) {
						largestTimestamp = timestamp;
					}
					// 4 marks an archived resource, 2 a changed one
					IIndexingService.ResourceChange change = new IIndexingService.ResourceChange(resourceURI, resource.isArchived() ? 4 : 2, timestamp);
					changes.add(change);
				}
				// An empty page, or one whose timestamps are all 0, sends no event and leaves
				// modifiedSince unchanged.
				if (largestTimestamp > 0) {
					// The event carries the lower bound this page was queried with, because
					// modifiedSince is only advanced after notifying.
					IIndexingService.ResourceChangeEvent event = new IIndexingService.ResourceChangeEvent(changes, modifiedSince);
					indexingService.notify(event);
					// advance the starting time of the next query set
					modifiedSince = largestTimestamp;
				}

				// The running offset doubles as the start index for fetchPage.
				i += fetchSize;
				if (i < count) {
					// fetch the next page of results
					page = (IItemQueryPage) queryService.fetchPage(page.getToken(), i, QUERY_MAX_AT_ONCE);
				}
			}

		} catch (Exception e) {
			// Any failure ends only this poll. modifiedSince keeps the last notified page's bound,
			// so the next poll resumes from there.
			indexingService.getLog().error("Change polling ignoring, exception:" + e);
		}

	}

	/**
	 * Synchronized so that concurrent calls cannot start two threads. It does nothing while a
	 * thread is already set.
	 */
	public synchronized void restart() {
		if (processingThread == null) {
			processingThread = new Thread(this, "jfs.indexing.polling");
			processingThread.setDaemon(true);
			processingThread.setPriority(Thread.NORM_PRIORITY - 1);
			processingThread.start();
		}
	}

	public void run() {

		try {
			while (processingThread != null) {
				// perform the actual work
				pollForChanges();
				// keep track of when we last polled
				lastPoll = System.currentTimeMillis();
				// back off for one second
				long backoffElapsed = 0;
				// Waits at least one second between polls. An interrupt cuts the sleep short, and
				// the loop repeats only while the clock reads earlier than lastPoll.
				do {
					try {
						// wait for a second, will return when interrupted
						Thread.sleep(1000);
					} catch (InterruptedException ignore) {
					}
					// repeat only if the clock went backwards
					backoffElapsed = System.currentTimeMillis() - lastPoll;
				} while (backoffElapsed < 0);
			}

		} catch (RuntimeException e) {
			// An unexpected failure starts a replacement thread unless stop() already cleared the
			// field. The rethrow then ends this thread. ThreadDeath is passed through without a
			// restart.
			if (processingThread != null) {
				processingThread = null;
				restart();
			}
			throw e;
		} catch (ThreadDeath e) {
			throw e;
		} catch (Error e) {
			if (processingThread != null) {
				processingThread = null;
				restart();
			}
			throw e;
		}
	}

	/**
	 * Stops the thread from running. Signals the thread to stop if applicable.
	 */
	public void stop() {
		Thread thread = null;
		if ((thread = processingThread) != null) {
			try {
				synchronized (this) {
					processingThread = null;
					notifyAll(); // wake up the thread so it notices that
					// #processingThread has changed value
				}
				// Returns only after run() leaves its loop, which can take up to the one-second
				// backoff.
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
