package com.ibm.team.jfs.indexing.service.internal.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexingProgressService;
import com.ibm.team.jfs.indexing.service.IIndexingProgressService.TYPE;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ServiceRegistry;

/** The cluster services of this node (progress, polling journal, the cluster status GET), over the in-process distributed maps of the stand-in host. */
public class GridServicesTest extends ServerTestSupport {
	/**
	 * Consumer key under which every journal call in this class reads and writes.
	 */
	private static final String INTERNAL = "internal_consumer"; //$NON-NLS-1$

	/** In a cluster (here of one node) the status GET asks the nodes for their progress, which the scheduled publisher sends. */
	@Test
	public void clusterStatusGathersTheProgressTheNodesPublish() throws Exception {
		IIndexingProgressService progress = ServiceRegistry.lookup(IIndexingProgressService.class);
		String node = ServiceRegistry.lookup(IHttpIndexingService.class).getLocalNodeId();
		// Set only around the GET and cleared in finally, so the other tests in this JVM run
		// unclustered even if the assertion fails.
		System.setProperty("jfs.cluster", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			String status = body(call("GET", "indexing", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(status, status.contains("<jazz:searchIndexer>") && status.contains("<jazz:nodeId>" + node + "</jazz:nodeId>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			System.clearProperty("jfs.cluster"); //$NON-NLS-1$
		}
		// the progress came through the grid, and the request is answered
		assertNotNull(progress.getProgressInfo(node, TYPE.INDEXING));
		// -1 means no request is outstanding, the same value resetProgressRequest leaves.
		assertEquals(-1, progress.getLastProgressRequestTimeStamp(TYPE.INDEXING));
	}

	@Test
	public void progressServiceKeepsRequestsAndProgressPerType() throws Exception {
		IIndexingProgressService progress = ServiceRegistry.lookup(IIndexingProgressService.class);
		progress.sendProgressRequest(TYPE.BASELINE, "rm"); //$NON-NLS-1$
		long requested = progress.getLastProgressRequestTimeStamp(TYPE.BASELINE);
		assertTrue(requested > 0);
		assertEquals("rm", progress.getLastProgressRequestConsumerKey(TYPE.BASELINE)); //$NON-NLS-1$
		progress.sendProgressInfo("node2", TYPE.BASELINE, "<b/>"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("<b/>", progress.getProgressInfo("node2", TYPE.BASELINE)); //$NON-NLS-1$ //$NON-NLS-2$
		// The progress info carries the time stamp of the request it answers, not the moment it
		// was sent.
		assertEquals(requested, progress.getProgressInfoTimestamp("node2", TYPE.BASELINE)); //$NON-NLS-1$
		// Progress is kept per node and type, so the same node has nothing for INDEXING.
		assertNull(progress.getProgressInfo("node2", TYPE.INDEXING)); //$NON-NLS-1$
		progress.removeProgressInfo("node2", TYPE.BASELINE); //$NON-NLS-1$
		assertNull(progress.getProgressInfo("node2", TYPE.BASELINE)); //$NON-NLS-1$
		progress.resetProgressRequest(TYPE.BASELINE);
		assertEquals(-1, progress.getLastProgressRequestTimeStamp(TYPE.BASELINE));
		assertNull(progress.getLastProgressRequestConsumerKey(TYPE.BASELINE));
	}

	@Test
	public void journalKeepsTheNewestPendingChange() throws Exception {
		final IPollingService polling = ServiceRegistry.lookup(IPollingService.class);
		IResource one = repository().store("journal", "one", "text/plain", new ByteArrayInputStream(new byte[1])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final IResource two = repository().store("journal", "two", "text/plain", new ByteArrayInputStream(new byte[1])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Change info has the form "<state uuid>#<modified millis>"; getTimestamp reads the part
		// after '#'.
		final String info1 = one.getStateId().getUuidValue() + '#' + one.modified().getTime();
		String info2 = two.getStateId().getUuidValue() + '#' + two.modified().getTime();
		// a transaction writing "two" is under way
		polling.recordPendingChange(two, INTERNAL);
		// A pending change alone yields no last change info.
		assertNull(polling.getLastChangeInfo(info2, INTERNAL));
		// True only for a time before the pending change. This relies on "two" being modified
		// strictly later than "one".
		assertTrue(polling.hasPendingChange(info2, INTERNAL, one.modified().getTime()));
		assertFalse(polling.hasPendingChange(info2, INTERNAL, two.modified().getTime()));
		// an older change keeps the newer pending one
		polling.recordChange(one, INTERNAL);
		assertEquals(info1, polling.getLastChangeInfo(info2, INTERNAL));
		assertTrue(polling.hasPendingChange(info1, INTERNAL, one.modified().getTime()));
		// in a transaction only a pending change is recorded; the change itself after the commit
		ServiceRegistry.lookup(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				polling.recordChange(two, INTERNAL);
				// Still the older change: inside the transaction only a pending change was
				// recorded.
				assertEquals(info1, polling.getLastChangeInfo(null, INTERNAL));
				return null;
			}
		});
		// After the commit "two" is the last change and its pending entry is cleared, so no time
		// counts as pending.
		assertEquals(info2, polling.getLastChangeInfo(null, INTERNAL));
		assertFalse(polling.hasPendingChange(info2, INTERNAL, 0));
		assertEquals(two.modified().getTime(), polling.getTimestamp(info2));
		// With no time after '#' the time stamp is -1.
		assertEquals(-1, polling.getTimestamp("#")); //$NON-NLS-1$
	}
}
