package com.ibm.team.jfs.indexing.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.xml.sax.XMLReader;

import com.ibm.team.jazz.host.FullTextService;
import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager.IndexProperty;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneService;
import com.ibm.team.jfs.indexing.service.internal.pulling.IndexingFeedDescription;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.ServiceRegistry;

/**
 * The administration of the indexes, over HTTP where the licence lets it, else behind the check
 * (optimize runs in RepotoolsCommandsTest: rdfOptimize calls the same HttpIndexingService.optimize).
 */
public class IndexingAdministrationTest extends ServerTestSupport {
	private static HttpIndexingService indexing() {
		// The same service serves every test, since the server is shared by the class.
		return (HttpIndexingService) ServiceRegistry.lookup(IHttpIndexingService.class);
	}

	private static void store(String path, String text) throws Exception {
		int code = call("PUT", "storage/" + path, "text/plain", text).getResponseCode(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A new resource gives 201, a replaced one 200.
		assertTrue(path, code == 200 || code == 201);
	}

	private static String search(String word) throws Exception {
		// The word goes into the query unencoded, so only plain letters are passed.
		return body(call("GET", "search?q=" + word, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The text of an element in a status block. */
	private static String text(String block, String element) {
		// Text from the first tag starting with "<jazz:" + element up to the next '<'; e.g.
		// "<jazz:backlog>0</jazz:backlog>" gives "0".
		int start = block.indexOf('>', block.indexOf("<jazz:" + element)) + 1; //$NON-NLS-1$
		return block.substring(start, block.indexOf('<', start));
	}

	@Test
	public void statusAfterIndexingShowsEachAgent() throws Exception {
		store("status/s.txt", "wombat status"); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntilIndexed(false);
		HttpURLConnection c = call("GET", "indexing", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		String body = body(c);
		assertEquals(body, 200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("application/rdf+xml")); //$NON-NLS-1$
		assertTrue(body, body.contains("<jazz:queryHistoryIndexer>") && body.contains("<jazz:searchHistoryIndexer>")); //$NON-NLS-1$ //$NON-NLS-2$
		for (String indexer : new String[] { "<jazz:queryIndexer>", "<jazz:searchIndexer>" }) { //$NON-NLS-1$ //$NON-NLS-2$
			// Cut from the indexer tag to its own indexerStatus end, so each agent's values come
			// only from its block.
			String block = body.substring(body.indexOf(indexer), body.indexOf("</jazz:indexerStatus>", body.indexOf(indexer))); //$NON-NLS-1$
			assertEquals(block, "0", text(block, "backlog")); //$NON-NLS-1$ //$NON-NLS-2$
			// A timestamp left at 0 would print as a 1970 date.
			assertFalse(block, text(block, "lastProcessedXSD").startsWith("1970")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(block, Long.parseLong(text(block, "indexSize")) > 0); //$NON-NLS-1$
			assertTrue(block, block.contains("<jazz:availability rdf:resource=\"" + JFSConstants.JAZZ_AVAILABILITY_AVAILABLE + '"')); //$NON-NLS-1$
		}
	}

	@Test
	public void statusOfAnUnknownConsumerIsABadRequest() throws Exception {
		boolean multiIndexing = HttpIndexingService.ENABLE_MULTI_INDEXING;
		// A static flag on a shared server, so it is restored in finally.
		HttpIndexingService.ENABLE_MULTI_INDEXING = true; // as on a Jazz Team Server, where each consumer has its own indexes
		try {
			HttpURLConnection c = call("GET", "indexing", null, null); //$NON-NLS-1$ //$NON-NLS-2$
			// call has not connected yet, since no body was written, so this header still goes
			// out.
			c.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"nobody\""); //$NON-NLS-1$ //$NON-NLS-2$
			// Consumer key nobody is unknown, which gives 400.
			assertEquals(400, c.getResponseCode());
		} finally {
			HttpIndexingService.ENABLE_MULTI_INDEXING = multiIndexing;
		}
	}

	/** On a JTS, a private consumer's first write creates its storage area and is indexed in the internal indexes. */
	@Test
	public void aPrivateConsumersFirstWriteIsIndexedInTheInternalIndexes() throws Exception {
		boolean multiIndexing = HttpIndexingService.ENABLE_MULTI_INDEXING;
		HttpIndexingService.ENABLE_MULTI_INDEXING = true;
		try {
			// Built by hand because the Authorization header must be set before getOutputStream
			// connects.
			HttpURLConnection c = (HttpURLConnection) new URL(server.getPublicUriRoot() + "storage/p3area/x1.txt").openConnection(); //$NON-NLS-1$
			c.setRequestMethod("PUT"); //$NON-NLS-1$
			c.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"p3\""); //$NON-NLS-1$ //$NON-NLS-2$
			c.setRequestProperty("Content-Type", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
			c.setDoOutput(true);
			c.getOutputStream().write("pear private".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(201, c.getResponseCode());
			waitUntilIndexed(false);
			// The search carries no consumer key, so finding the file shows it went into the
			// internal indexes.
			assertTrue(search("pear").contains("storage/p3area/x1.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			HttpIndexingService.ENABLE_MULTI_INDEXING = multiIndexing;
		}
	}

	/** What the POST ?action=backupJFSIndexes does behind the licence check, then its progress polled over HTTP. */
	@Test
	public void backupZipsEveryIndexAndReportsItsProgress() throws Exception {
		store("backup/b.txt", "numbat backup"); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntilIndexed(false);
		HttpIndexingService indexing = indexing();
		String id = "b1"; //$NON-NLS-1$
		Method totalSize = HttpIndexingService.class.getDeclaredMethod("getIndexTotalSize", String.class); //$NON-NLS-1$
		totalSize.setAccessible(true);
		// The poll reports the progress against the _totalSize entry; both must be seeded before
		// the backup runs.
		indexing.backupIndexProgressMap.put(id, Long.valueOf(0));
		indexing.backupIndexProgressMap.put(id + "_totalSize", (Long) totalSize.invoke(indexing, id)); //$NON-NLS-1$
		File file = new File(dataDir, "backup.zip"); //$NON-NLS-1$
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		indexing.backupIndexes(zip, 2, id);
		indexing.backupIndexes(zip, 1, id);
		((FullTextService) OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService")) //$NON-NLS-1$
				.backup(zip, id, indexing.backupIndexProgressMap);
		zip.close();
		assertTrue(indexing.backupExists(file.getPath())); // a second backup to that file needs overwrite=Y, else 409
		assertEquals("{\"" + id + "\":100.0}", body(call("GET", "indexing/checkBackupProgress?backupId=" + id, null, null))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A finished backup is reported once: after the 100.0 above, the id is no longer known and
		// the poll gives 400.
		assertEquals(400, call("GET", "indexing/checkBackupProgress?backupId=" + id, null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> parts = new ArrayList<String>();
		ZipFile read = new ZipFile(file);
		for (Enumeration<? extends ZipEntry> e = read.entries(); e.hasMoreElements();) {
			String[] path = e.nextElement().getName().split("/"); //$NON-NLS-1$
			// The second segment of a name with three or more, else the first; e.g.
			// "a/jfs-rdfindex/nodes.dat" gives "jfs-rdfindex".
			parts.add(path[path.length > 2 ? 1 : 0]);
		}
		read.close();
		for (String part : new String[] { "jfs-rdfindex", "jfs-rdfhistory", "jfs-textindex", "jfs-texthistory", "workitems" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(parts.toString(), parts.contains(part));
	}

	/** What GET ?action=vvcgc and ?action=compaction run when their system property is on. */
	@Test
	public void maintenanceCleansAndCompactsTheTripleStore() throws Exception {
		store("gc/g.txt", "quoll maintenance"); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntilIndexed(false);
		HttpIndexingService indexing = indexing();
		String root = indexing.getConsumerIndexRoot("internal") + File.separator; //$NON-NLS-1$
		String[] indexes = { "jfs-rdfindex", "jfs-rdfhistory" }; //$NON-NLS-1$ //$NON-NLS-2$
		Object[] nodes = new Object[2];
		String[] lastRuns = new String[2];
		for (int i = 0; i < 2; i++) {
			// fileKey identifies the file itself, so a file replaced under the same name gets a
			// new key; it can be null where the file system offers none.
			nodes[i] = Files.readAttributes(Paths.get(root + indexes[i], "nodes.dat"), BasicFileAttributes.class).fileKey(); //$NON-NLS-1$
			lastRuns[i] = new IndexPropertyManager(root + indexes[i], null).readPropertyValue(IndexProperty.VVCGC_LAST_RUN);
		}
		indexing.cleanUpUnusedVersions(IHttpIndexingService.S_QUERY);
		indexing.compactIndexes();
		// Compaction runs through the backlog; up to 10 s is allowed for it to drain before the
		// checks.
		for (int i = 0; i < 100 && indexing.getBacklogCount() > 0; i++)
			Thread.sleep(100);
		for (int i = 0; i < 2; i++) {
			assertNotEquals(indexes[i], lastRuns[i], new IndexPropertyManager(root + indexes[i], null).readPropertyValue(IndexProperty.VVCGC_LAST_RUN));
			// the compacted store replaced the files of the old one
			assertNotEquals(indexes[i], nodes[i], Files.readAttributes(Paths.get(root + indexes[i], "nodes.dat"), BasicFileAttributes.class).fileKey()); //$NON-NLS-1$
		}
	}

	/** What POST ?action=suspend and ?action=resume run behind the licence check. */
	@Test
	public void suspendedIndexingResumesWithItsBacklog() throws Exception {
		HttpIndexingService indexing = indexing();
		indexing.suspend();
		try {
			try {
				indexing.suspend();
				fail("suspended twice"); //$NON-NLS-1$
			} catch (HttpBadRequestException e) {
				// refused
			}
			store("paused/p.txt", "bilby suspended"); //$NON-NLS-1$ //$NON-NLS-2$
			// Time for the agents to pick up the change had they been running; the assertion then
			// shows they did not.
			Thread.sleep(1500);
			long stored = repository().fetch("paused", "p.txt").modified().getTime(); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(indexing.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, null).lastProcessedTimestamp() < stored);
			// Search answers 503 while indexing is suspended.
			assertEquals(503, call("GET", "search?q=bilby", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(body(call("GET", "indexing", null, null)).contains(JFSConstants.JAZZ_AVAILABILITY_SUSPENDED)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Resumed in finally, so later tests do not run against suspended indexing.
			indexing.resume();
		}
		// The backlog kept while suspended must now be processed.
		waitUntilIndexed(false);
		assertTrue(search("bilby").contains("storage/paused/p.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			indexing.resume();
			fail("resumed while running"); //$NON-NLS-1$
		} catch (HttpBadRequestException e) {
			// refused
		}
	}

	/** On a Jazz Team Server, a resume refused while indexing runs leaves the wake-up task of a backup server scheduled. */
	@Test
	public void refusedResumeKeepsTheBackupServerTask() throws Exception {
		HttpIndexingService indexing = indexing();
		Field task = HttpIndexingService.class.getDeclaredField("backupServerTask"); //$NON-NLS-1$
		task.setAccessible(true);
		boolean multiIndexing = HttpIndexingService.ENABLE_MULTI_INDEXING;
		HttpIndexingService.ENABLE_MULTI_INDEXING = true;
		try {
			indexing.suspend();
			// Suspend and resume first, so the resume below is refused while running.
			indexing.resume();
			try {
				indexing.resume();
				fail("resumed while running"); //$NON-NLS-1$
			} catch (HttpBadRequestException e) {
				// refused
			}
			assertNotNull(task.get(indexing));
		} finally {
			HttpIndexingService.ENABLE_MULTI_INDEXING = multiIndexing;
			// The task is stopped in finally so its schedule does not outlive the test.
			if (task.get(indexing) != null)
				((AbstractBackupServerTask) task.get(indexing)).stopAndUnschedule();
		}
	}

	/** An indexing feed description that does not parse gives its XML reader back to the pool. */
	@Test
	public void unparsableFeedDescriptionGivesItsReaderBack() throws Exception {
		IndexingContext context = indexing().getIndexingContext();
		// Taking and returning a reader first puts a known instance in the pool; assertSame then
		// shows the failed parse gave the same one back.
		XMLReader reader = context.getReaderPool().getReader();
		context.getReaderPool().returnReader(reader);
		try {
			new IndexingFeedDescription(new ByteArrayInputStream("<rdf:RDF".getBytes("UTF-8")), null, context); //$NON-NLS-1$ //$NON-NLS-2$
			fail("parsed"); //$NON-NLS-1$
		} catch (Exception e) {
			// a syntax error
		}
		assertSame(reader, context.getReaderPool().getReader());
		// Returned again so the pool is left as it was found.
		context.getReaderPool().returnReader(reader);
	}

	/** What POST with an RDF/XML reindex request runs behind the licence check: the named storage area is rebuilt. */
	@Test
	public void reindexRequestRebuildsTheNamedStorageArea() throws Exception {
		store("rebuilt/r.txt", "dingo reindexed"); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntilIndexed(false);
		HttpIndexingService indexing = indexing();
		LuceneService lucene = (LuceneService) ServiceRegistry.lookup(ILuceneService.class);
		// Deleted from the search index directly, so only the reindex can bring the document back.
		lucene.delete("storage/rebuilt/r.txt", indexing.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, null).getIndex()); //$NON-NLS-1$
		assertFalse(search("dingo").contains("storage/rebuilt/r.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		String body = ReindexRequest.REQUEST_PREAMBLE + "  <jazz:indexScope>search</jazz:indexScope>\n" //$NON-NLS-1$
				+ "  <dc:isPartOf rdf:resource=\"" + server.getPublicUriRoot() + "storage/rebuilt\"/>\n" + ReindexRequest.REQUEST_FOOTER; //$NON-NLS-1$ //$NON-NLS-2$
		ReindexRequest request = new ReindexRequest(new ByteArrayInputStream(body.getBytes("UTF-8")), "UTF-8", //$NON-NLS-1$ //$NON-NLS-2$
				indexing.getIndexingContext(), indexing.getPublicRepositoryURL());
		// The search scope is 1.
		assertEquals(1, request.getIndexScope());
		// No baselines: only the named storage area is rebuilt.
		request.setBaselineScope(JFSConstants.EMPTY_STRING_ARRAY);
		assertTrue(indexing.internalReindex(request, false) > 0);
		waitUntilIndexed(false);
		assertTrue(search("dingo").contains("storage/rebuilt/r.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The calls other services make: stop, clear the index store, start again, reindex all. */
	@Test
	public void clearedIndexStoreIsRebuiltAfterRestart() throws Exception {
		store("cleared/c.txt", "echidna cleared"); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntilIndexed(false);
		HttpIndexingService indexing = indexing();
		File root = new File(indexing.getConsumerIndexRoot("internal")); //$NON-NLS-1$
		indexing.stopService();
		// The store is cleared only after stopService, and removes the consumer's index root.
		indexing.clearIndexStore();
		assertFalse(root.exists());
		indexing.startService();
		indexing.reindexAll(IHttpIndexingService.S_SEARCH | IHttpIndexingService.S_QUERY, true);
		waitUntilIndexed(false);
		// waitUntilIndexed does not cover the reindex backlog, so up to 10 s is allowed for it to
		// drain.
		for (int i = 0; i < 100 && indexing.getBacklogCount() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, indexing.getBacklogCount());
		assertTrue(search("echidna").contains("storage/cleared/c.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
