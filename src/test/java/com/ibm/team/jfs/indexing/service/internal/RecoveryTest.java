/*
 * Stores resources, stops the server, changes the data directory while it is down, then restarts
 * on the same directory and port and checks through the search endpoint that each resource is
 * found again. The first test adds a resource while the server is down, and the second deletes the
 * text index directories.
 */
package com.ibm.team.jfs.indexing.service.internal;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.Test;

import com.ibm.team.jazz.host.JazzServer;
import com.ibm.team.jazz.host.Repository;
import com.ibm.team.jazz.host.ServerTestSupport;

/** Start-up: a restarted server catches up with what was stored while it was down and rebuilds a removed index. */
public class RecoveryTest extends ServerTestSupport {
	/**
	 * The query goes into the URL unencoded, so a caller can append further request parameters
	 * after it; the check is a plain substring match on the response body.
	 */
	private static boolean found(String query, String name) throws Exception {
		return body(call("GET", "search?q=" + query, null, null)).contains(name);
	}

	@Test
	public void restartIndexesWhatWasStoredWhileDown() throws Exception {
		call("PUT", "storage/notes/early.txt", "text/plain", "lambda").getResponseCode();
		waitUntilIndexed(false);
		// Read before stopping so the restart serves on the same port, keeping the same public URI
		// root.
		int port = URI.create(server.getPublicUriRoot()).getPort();
		server.stop();
		// Writes late.txt straight into the data directory with no server running, so only the
		// restarted server can index it.
		Repository offline = new Repository(dataDir, server.getPublicUriRoot());
		offline.store("notes", "late.txt", "text/plain", new ByteArrayInputStream("mu".getBytes("UTF-8")));
		offline.close();
		server = JazzServer.start(dataDir, port);
		waitUntilIndexed(false);
		assertTrue(found("mu", "late.txt"));
		assertTrue(found("lambda", "early.txt"));
	}

	@Test
	public void restartRebuildsTextIndexesRemovedWhileDown() throws Exception {
		// The ETag's quotes are stripped to give the revision value used in the baseline's
		// reference.
		String etag = call("PUT", "storage/notes/kept.txt", "text/plain", "nu").getHeaderField("ETag").replace("\"", "");
		String baseline = server.getPublicUriRoot() + "baselines/r1";
		call("PUT", "baselines/r1", "application/rdf+xml", "<Baseline xmlns='http://jazz.net/xmlns/foundation/1.0/' xmlns:dc='http://purl.org/dc/terms/'"
				+ " xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' rdf:about=''><dc:references rdf:resource='" + server.getPublicUriRoot()
				+ "storage/notes/kept.txt?revision=" + etag + "'/></Baseline>").getResponseCode();
		waitUntilIndexed(true);
		int port = URI.create(server.getPublicUriRoot()).getPort();
		server.stop();
		// No files are returned, but directories at every depth are, so the text index and text
		// history directories under every index root are deleted while other index directories
		// stay.
		for (File dir : FileUtils.listFilesAndDirs(new File(dataDir, "indices"), FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE))
			if (dir.getName().equals("jfs-textindex") || dir.getName().equals("jfs-texthistory"))
				FileUtils.deleteDirectory(dir);
		server = JazzServer.start(dataDir, port);
		waitUntilIndexed(true);
		assertTrue(found("nu", "kept.txt"));
		// The encoded baseline URI becomes a separate inBaseline parameter, so this checks the
		// rebuilt history still ties kept.txt to baseline r1.
		assertTrue(found("nu&inBaseline=" + URLEncoder.encode(baseline, "UTF-8"), "kept.txt"));
	}
}
