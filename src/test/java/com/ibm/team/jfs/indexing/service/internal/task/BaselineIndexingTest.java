/*
 * Tests store revisions of plain text through the storage endpoint, list revision URLs in a
 * baseline by putting RDF/XML to baselines/<id>, call waitUntilIndexed(true), then check both
 * search scoped to a baseline and the history indexes of the internal_consumer live agents
 * directly. Scope 1 is checked in the text index and scope 2 in the triple store, so a revision
 * can be traced into and out of both. One test flips system properties and restarts the shared
 * server, restoring both before it ends.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexReader;
import org.junit.Test;

import com.ibm.team.jazz.host.JazzServer;
import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.rdf.BaselineInformationModel;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.resource.internal.impl.ApplicationStorageAreaImpl;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.service.ServiceRegistry;

/** Baselines: their revisions go into the history indexes and leave them with the baseline; migration state. */
public class BaselineIndexingTest extends ServerTestSupport {
	/** Stores text at storage/<path>; returns its revision URL. */
	private static String store(String path, String text) throws Exception {
		// Every call to the same path adds a revision, whose ETag identifies it.
		HttpURLConnection c = call("PUT", "storage/" + path, "text/plain", text);
		assertTrue(c.getResponseCode() < 300);
		// The ETag's quotes are stripped and the rest becomes the revision parameter of the
		// resource URL.
		return server.getPublicUriRoot() + "storage/" + path + "?revision=" + c.getHeaderField("ETag").replace("\"", "");
	}

	private static int baseline(String id, String... revisions) throws Exception {
		// rdf:about="" makes the baseline describe itself; each revision is listed with one
		// dc:references element.
		StringBuilder b = new StringBuilder("<Baseline xmlns=\"http://jazz.net/xmlns/foundation/1.0/\""
				+ " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\" rdf:about=\"\">"
				+ "<dc:title>" + id + "</dc:title>");
		// Revisions are added in the order given; no revisions gives a baseline with a title only.
		for (String r : revisions)
			b.append("<dc:references rdf:resource=\"").append(r).append("\"/>");
		// Returns the status only; a new baseline gives 201.
		return call("PUT", "baselines/" + id, "application/rdf+xml", b.append("</Baseline>").toString()).getResponseCode();
	}

	private static String searchIn(String baseline, String q) throws Exception {
		// q is sent as given, so callers may append further parameters to it; only the baseline
		// URI is encoded.
		return body(call("GET", "search?q=" + q + "&inBaseline=" + URLEncoder.encode(server.getPublicUriRoot() + "baselines/" + baseline, "UTF-8"), null, null));
	}

	/** Whether the history index of that scope (1 text, 2 triple) holds the revision. */
	private static boolean inHistory(String revision, int scope) throws Exception {
		// The history agent of the named live agent holds revisions that baselines refer to.
		int index = ServiceRegistry.lookup(IHttpIndexingService.class).getLiveIndexAgent(scope, "internal_consumer").getHistoryAgent().getIndex();
		// The triple store is checked with the full revision URL.
		if (scope == 2)
			return ServiceRegistry.lookup(IRDFService.class).exists(revision, index);
		ILuceneService lucene = ServiceRegistry.lookup(ILuceneService.class);
		// Persisting first lets the reader opened next see writes not yet committed.
		lucene.persist(index, ILuceneService.ActionType.SEARCH);
		IndexReader reader = lucene.getIndexReader(index);
		try {
			// The text index keys revisions by their path under the public root, such as
			// storage/notes/plan.txt?revision=...
			return lucene.exists(revision.substring(server.getPublicUriRoot().length()), reader, index);
		} finally {
			// Closed in finally so a failed check does not leave the reader open.
			reader.close();
		}
	}

	@Test
	public void baselineRevisionsAreSearchableInTheBaselineOnly() throws Exception {
		String first = store("notes/plan.txt", "alpha draft");
		String second = store("notes/plan.txt", "omega final");
		assertEquals(201, baseline("b1", first));
		waitUntilIndexed(true);
		assertTrue(searchIn("b1", "alpha").contains("plan.txt"));
		assertFalse(searchIn("b1", "omega").contains("plan.txt"));
		assertTrue(inHistory(first, 2));
		// The newer revision is in no baseline, so it stays out of the history index.
		assertFalse(inHistory(second, 2));
	}

	/** Whether the one-hit first page of a search in the baseline holds the text and links no next page. */
	private static boolean onlyPage(String baseline, String q) throws Exception {
		// One hit per page: a hit from another baseline would add a next link.
		String page = searchIn(baseline, q + "&pageSize=1");
		return page.contains("paged.txt") && !page.contains("rel=\"next\"");
	}

	/** In the pages of a search in a baseline (top hits, kept in the database in a cluster, or cached by the all-docs collector), a revision of another baseline takes no place. */
	@Test
	public void pagesInABaselineHoldItsRevisionsOnly() throws Exception {
		baseline("p1", store("notes/paged.txt", "lambda one"));
		baseline("p2", store("notes/paged.txt", "lambda two"));
		waitUntilIndexed(true);
		assertTrue(onlyPage("p1", "lambda") && onlyPage("p2", "lambda"));
		// The same paging is checked with the cluster property set, cleared in finally so later
		// tests run without it.
		System.setProperty("jfs.cluster", "true");
		try {
			assertTrue(onlyPage("p1", "lambda") && onlyPage("p2", "lambda"));
		} finally {
			System.clearProperty("jfs.cluster");
		}
		// The port is kept so the restarted server keeps the same public URI root.
		int port = new URL(server.getPublicUriRoot()).getPort();
		server.stop();
		// Set before the restart so the new server starts with the all-docs collector enabled.
		System.setProperty("lucene.alldocscollector.enabled", "true");
		try {
			server = JazzServer.start(dataDir, port);
			assertTrue(onlyPage("p1", "lambda") && onlyPage("p2", "lambda"));
		} finally {
			System.clearProperty("lucene.alldocscollector.enabled");
			server.stop();
			// Restarted once more with the property cleared, leaving later tests a server without
			// it.
			server = JazzServer.start(dataDir, port);
		}
	}

	@Test
	public void archivingABaselineDropsTheRevisionsNoOtherBaselineHolds() throws Exception {
		String shared = store("notes/log.txt", "kappa");
		String own = store("notes/log.txt", "sigma");
		baseline("keep", shared);
		baseline("gone", shared, own);
		waitUntilIndexed(true);
		// Before the archive, the revision only "gone" holds is in the text history index.
		assertTrue(inHistory(own, 1));
		assertEquals(200, call("DELETE", "baselines/gone", null, null).getResponseCode());
		waitUntilIndexed(true);
		assertFalse(inHistory(own, 2) || inHistory(own, 1));
		// The shared revision stays because "keep" still refers to it.
		assertTrue(inHistory(shared, 2) && inHistory(shared, 1));
		// an update of the baseline still queued when it was archived keeps them out too
		for (int scope = 1; scope <= 2; scope++)
			ServiceRegistry.lookup(IHttpIndexingService.class).getLiveIndexAgent(scope, "internal_consumer").getHistoryAgent()
					.request(Task.newBaselineUpdate("baselines/gone", System.currentTimeMillis()));
		// Lets the queued updates of the archived baseline run before the checks.
		waitUntilIndexed(true);
		assertFalse(inHistory(own, 2) || inHistory(own, 1));
		assertFalse(searchIn("gone", "kappa").contains("log.txt"));
		assertTrue(searchIn("keep", "kappa").contains("log.txt"));
	}

	@Test
	public void baselineReindexRebuildsItsRevisions() throws Exception {
		String revision = store("notes/old.txt", "zeta");
		baseline("re", revision);
		waitUntilIndexed(true);
		IHttpIndexingService indexing = ServiceRegistry.lookup(IHttpIndexingService.class);
		ServiceRegistry.lookup(IRDFService.class).delete(revision, indexing.getLiveIndexAgent(IHttpIndexingService.S_QUERY, "internal_consumer").getHistoryAgent().getIndex());
		assertFalse(inHistory(revision, 2));
		// Both scopes are combined with a bitwise OR and only the named baseline is reindexed.
		indexing.reindexBaselines(IHttpIndexingService.S_SEARCH | IHttpIndexingService.S_QUERY, false, new String[] { "baselines/re" });
		waitUntilIndexed(true);
		assertTrue(inHistory(revision, 2));
		assertTrue(searchIn("re", "zeta").contains("old.txt"));
	}

	/** A migration restricts queries; when it finishes, the baselines its files describe are created and indexed. */
	@Test
	public void finishedMigrationCreatesTheBaselinesOfItsFiles() throws Exception {
		store("notes/spec.txt", "theta");
		long issued = System.currentTimeMillis();
		// The pause puts the second revision strictly after the issued time, so the migrated
		// baseline must hold the first revision only.
		Thread.sleep(10);
		store("notes/spec.txt", "iota");
		// The description file lives under the migration name qm, which is also its Auth_key, and
		// holds tab-separated key and value lines.
		File files = new File(dataDir, "migration-baselines/qm");
		FileUtils.writeStringToFile(new File(files, "_m1"), "ID\tm1\nURI\tbaselines/m1\nContext_URI\t_PUBLIC_CONTEXT\nContext_ID\t"
				+ IContext.PUBLIC.getUuidValue() + "\nContent_Type\tapplication/rdf+xml\nContent_Encoding\tUTF-8\nAuth_key\tqm\n"
				+ "dc:title\tM1\ndc:description\tmigrated\ndc:issued\t" + issued + "\n", "UTF-8");
		assertEquals(200, call("PUT", "migration/qm", "text/plain", "STARTED").getResponseCode());
		// While the migration is started, searches are refused with 503.
		assertEquals(503, call("GET", "search?q=theta", null, null).getResponseCode());
		assertEquals(200, call("PUT", "migration/qm", "text/plain", "FINISHED").getResponseCode());
		waitUntilIndexed(true);
		// Finishing consumes the description files.
		assertFalse(files.exists());
		assertTrue(searchIn("m1", "theta").contains("spec.txt"));
		assertFalse(searchIn("m1", "iota").contains("spec.txt"));
	}

	/** The file that hands a baseline over is written whole without issued time, its reference having no context id. */
	@Test
	public void baselineInformationWithoutIssuedTimeIsSavedWhole() throws Exception {
		// The baseline has no context id and no issued time set.
		ApplicationStorageAreaImpl baseline = new ApplicationStorageAreaImpl();
		baseline.setUri("baselines/s1");
		baseline.setAuthKey("qs");
		BaselineInformationModel info = new BaselineInformationModel(baseline, "UTF-8", "23");
		File dir = new File(dataDir, "saved");
		info.save(dir, baseline, null);
		BaselineInformationModel read = new BaselineInformationModel();
		read.initFrom(new File(dir, "qs/" + info.getBaselineUUID()), null);
		// Read back, the auth key is kept, the context falls back to the public context and the
		// issued time stays null.
		assertEquals(Arrays.asList("qs", IContext.PUBLIC.getUuidValue(), null), Arrays.asList(read.getAuthKey(), read.getContextUUID(), read.getIssued()));
	}
}
