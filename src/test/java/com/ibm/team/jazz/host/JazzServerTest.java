package com.ibm.team.jazz.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.service.ServiceRegistry;

/** The stand-in host started in-process: the HTTP jobs 1, 2, 3, 5, the licence check of POST, and job 24 through storage. */
public class JazzServerTest extends ServerTestSupport {
	@Test
	public void statusListsTheInternalIndexers() throws Exception {
		HttpURLConnection c = call("GET", "indexing", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		String body = body(c);
		assertEquals(body, 200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("application/rdf+xml")); //$NON-NLS-1$
		for (String tag : new String[] { "queryIndexer", "queryHistoryIndexer", "searchIndexer", "searchHistoryIndexer" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(tag, body.contains("<jazz:" + tag + ">")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void headAnswersLastModified() throws Exception {
		HttpURLConnection c = call("HEAD", "indexing", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getLastModified() > 0);
	}

	@Test
	public void feedsAnswerAnAtomFeed() throws Exception {
		HttpURLConnection c = call("GET", "indexing/feeds", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		String body = body(c);
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("application/atom+xml")); //$NON-NLS-1$
		assertTrue(body, body.contains("<feed")); //$NON-NLS-1$
	}

	@Test
	public void backupProgressNeedsAKnownBackupId() throws Exception {
		assertEquals(400, call("GET", "indexing/checkBackupProgress", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(400, call("GET", "indexing/checkBackupProgress?backupId=none", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void postIsRefusedByTheLicenceCheck() throws Exception {
		assertEquals(403, call("POST", "indexing?action=suspend", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void storedResourceIsJournaled() throws Exception {
		HttpURLConnection put = call("PUT", "storage/notes/hello.txt", "text/plain", "Hello indexer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(201, put.getResponseCode());
		HttpURLConnection get = call("GET", "storage/notes/hello.txt", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Hello indexer", body(get)); //$NON-NLS-1$
		assertTrue(get.getContentType().startsWith("text/plain")); //$NON-NLS-1$
		IResource stored = server.getRepository().fetch("notes", "hello.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(stored);
		String info = ServiceRegistry.lookup(IPollingService.class).getLastChangeInfo(null, "internal_consumer"); //$NON-NLS-1$
		assertEquals(stored.getStateId().getUuidValue() + "#" + stored.modified().getTime(), info); //$NON-NLS-1$
	}
}
