package com.ibm.team.jazz.host;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ServiceRegistry;

/** Base of the tests that run the component in the stand-in host, started in-process on a temporary directory. */
public abstract class ServerTestSupport {
	protected static File dataDir;
	protected static JazzServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		dataDir = Files.createTempDirectory("jazz").toFile(); //$NON-NLS-1$
		// Port 0 is passed, so tests build URLs from getPublicUriRoot rather than a fixed port.
		server = JazzServer.start(dataDir, 0);
	}

	@AfterClass
	public static void stopServer() {
		// One server serves every test of the class and stops after the last one; the directory is
		// deleted only after the stop, and quietly, so a file left behind does not fail the class.
		server.stop();
		FileUtils.deleteQuietly(dataDir);
	}

	/** The stand-in repository of the started host. */
	public static Repository repository() {
		return (Repository) ServiceRegistry.lookup(IRepositoryItemService.class);
	}

	/** A request to a path below /jazz/, with a body if one is given. */
	protected static HttpURLConnection callBytes(String method, String path, String contentType, byte[] body) throws IOException {
		// The path is appended as it is, so it must not start with a slash.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getPublicUriRoot() + path).openConnection();
		c.setRequestMethod(method);
		// Content-Type is set only with a body; callers pass null for both when there is none.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		// No request is sent yet when there is no body: headers can still be added until the
		// caller first reads the response code.
		return c;
	}

	protected static HttpURLConnection call(String method, String path, String contentType, String body) throws IOException {
		return callBytes(method, path, contentType, body == null ? null : body.getBytes("UTF-8")); //$NON-NLS-1$
	}

	protected static String body(HttpURLConnection c) throws IOException {
		// getInputStream throws for a status of 400 or above, so the error body is read from
		// getErrorStream, which can be null; that gives "".
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : IOUtils.toString(in, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Waits until the live agents have processed the last change of the journal, and every event recorded so far
	 * (the history agents too, if asked); fails after 60 s.
	 */
	public static void waitUntilIndexed(boolean history) throws Exception {
		// Taken before the last change is looked up, so only events recorded up to this call must
		// be processed.
		long now = System.currentTimeMillis();
		IHttpIndexingService indexing = ServiceRegistry.lookup(IHttpIndexingService.class);
		IPollingService polling = ServiceRegistry.lookup(IPollingService.class);
		long changed = polling.getTimestamp(polling.getLastChangeInfo(null, "internal_consumer")); //$NON-NLS-1$
		// 600 rounds of 100 ms make the 60 s limit.
		for (int i = 0; i < 600; i++) {
			boolean done = true;
			// Both scopes must pass; &= still queries the second agent when the first is behind.
			for (int scope = 1; scope <= 2; scope++)
				done &= indexing.getLiveIndexAgent(scope, null).lastProcessedTimestamp() >= changed && indexing.hasProcessedAllChangeEventsUpUntil(scope, now, history);
			if (done)
				return;
			Thread.sleep(100);
		}
		fail("The agents did not process the changes within 60 s"); //$NON-NLS-1$
	}
}
