package com.ibm.team.jazz.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

/** The stand-in host started in-process: HEAD, the feeds, the refusals of the backup progress, and the licence check of POST. */
public class JazzServerTest extends ServerTestSupport {
	@Test
	public void headAnswersLastModified() throws Exception {
		HttpURLConnection c = call("HEAD", "indexing", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, c.getResponseCode());
		// HEAD carries no body, so only the header is checked; getLastModified gives 0 when
		// Last-Modified is absent, so a value above 0 shows the header was sent.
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
		// A missing backupId and an id never registered both give 400.
		assertEquals(400, call("GET", "indexing/checkBackupProgress?backupId=none", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void postIsRefusedByTheLicenceCheck() throws Exception {
		HttpURLConnection c = call("POST", "indexing?action=suspend", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		// The 403 alone cannot tell the two refusals apart; the header and body checks below show
		// the licence check refused, not the permission check.
		assertEquals(403, c.getResponseCode());
		// the permission check, which comes first, refuses with X-Extended-Error-Code: 10004
		assertNull(c.getHeaderField("X-Extended-Error-Code")); //$NON-NLS-1$
		String body = body(c);
		assertTrue(body, body.contains("com.ibm.team.jfs.write")); // the licence refused //$NON-NLS-1$
	}
}
