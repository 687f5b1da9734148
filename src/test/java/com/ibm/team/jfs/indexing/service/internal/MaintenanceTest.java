package com.ibm.team.jfs.indexing.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.ibm.team.jazz.host.JazzServer;
import com.ibm.team.jazz.host.Repotools;
import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.diagnostics.CleanUpUnusedVersionsDiagnostics;
import com.ibm.team.jfs.indexing.service.internal.diagnostics.CompactionDiagnostics;
import com.ibm.team.jfs.indexing.service.internal.diagnostics.IndicesDiagnostics;
import com.ibm.team.jfs.indexing.service.internal.lucene.AbstractLuceneQueryResults;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneHit;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.sdk.common.UnusableIndicesException;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;

/**
 * The host's routes run the migration handlers, the create-tables participant and the diagnostics
 * that plugin.xml declares (repotools -addTables, -export, -import, -createTables; GET diagnostics); each test on a copy of
 * one indexed data directory.
 */
public class MaintenanceTest {
	private static final String PUBLIC_CONSUMERS = "jfs.oauth.public.consumers"; //$NON-NLS-1$
	private static final String CONSUMER = "rm"; //$NON-NLS-1$
	private static File indexed;
	/** The port of the server that indexed (its public URL is bound to the indexes), and the name of its internal index root. */
	private static int port;
	private static String internalName;
	private File dataDir;
	private JazzServer server;

	/** beta.txt in the indexes of a public consumer, then alpha.txt in the internal ones, as an older version indexed them. */
	@BeforeClass
	public static void index() throws Exception {
		indexed = Files.createTempDirectory("indexed").toFile(); //$NON-NLS-1$
		// The consumer key must be in this property before the host starts so it gets its own
		// indexes; it is cleared in finally so later hosts do not see it.
		System.setProperty(PUBLIC_CONSUMERS, CONSUMER);
		JazzServer server = JazzServer.start(indexed, 0);
		try {
			HttpIndexingService.ENABLE_MULTI_INDEXING = true; // as the older version did
			store(CONSUMER, "app", "beta.txt", "beta"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			store(null, "notes", "alpha.txt", "alpha"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ServerTestSupport.waitUntilIndexed(false);
			port = URI.create(server.getPublicUriRoot()).getPort();
			// Only the directory name is kept; each test resolves it under its own copy.
			internalName = new File(ServiceRegistry.lookup(IHttpIndexingService.class).getConsumerIndexRoot("internal")).getName(); //$NON-NLS-1$
		} finally {
			// The host is stopped before any test copies the directory.
			server.stop();
			System.clearProperty(PUBLIC_CONSUMERS);
		}
	}

	@AfterClass
	public static void deleteIndexed() {
		FileUtils.deleteQuietly(indexed);
	}

	/** A copy of the indexed data directory, the one of repotools. */
	@Before
	public void copy() throws Exception {
		dataDir = Files.createTempDirectory("maint").toFile(); //$NON-NLS-1$
		FileUtils.copyDirectory(indexed, dataDir);
		// Repotools and the host both work on the copy, so each test may change it freely.
		System.setProperty("jfs.data", dataDir.getPath()); //$NON-NLS-1$
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
		System.clearProperty("jfs.data"); //$NON-NLS-1$
		FileUtils.deleteQuietly(dataDir);
	}

	/** Stores a resource as a request of that OAuth consumer (or of none) would. */
	private static void store(String consumer, String area, String name, String text) throws Exception {
		TeamServiceContext.getCurrent().setConsumerKey(consumer);
		try {
			ServerTestSupport.repository().store(area, name, "text/plain", new ByteArrayInputStream(text.getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Reset in finally, so later stores on this thread carry no consumer.
			TeamServiceContext.getCurrent().setConsumerKey(null);
		}
	}

	/** Starts the host on the copy, serving HTTP on the port of the server that indexed it if asked. */
	private void start(boolean http) throws Exception {
		// -1 starts the host without HTTP.
		server = JazzServer.start(dataDir, http ? port : -1);
	}

	/** The host's diagnostics page for one diagnostic. */
	private String diagnostic(String id) throws Exception {
		return IOUtils.toString(new URL(server.getPublicUriRoot() + "diagnostics?id=" + id), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private File indices() {
		return new File(dataDir, "indices"); //$NON-NLS-1$
	}

	private File internalRoot() {
		return new File(indices(), internalName);
	}

	private void setIndexVersions(String version) throws Exception {
		// The pattern runs to the end of the line, replacing the whole value in every properties
		// file under indices.
		for (File properties : FileUtils.listFiles(indices(), new String[] { "properties" }, true)) //$NON-NLS-1$
			FileUtils.writeStringToFile(properties, FileUtils.readFileToString(properties, "UTF-8").replaceAll("indexVersion=.*", "indexVersion=" + version), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private void assertInternalIndexVersions(String version) throws Exception {
		for (File properties : FileUtils.listFiles(internalRoot(), new String[] { "properties" }, true)) //$NON-NLS-1$
			assertTrue(properties.getPath(), FileUtils.readFileToString(properties, "UTF-8").contains("indexVersion=" + version)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The text hits of the internal index, each followed by "triples" if the internal triple index describes it. */
	private static String search(String query) throws Exception {
		IHttpIndexingService indexing = ServiceRegistry.lookup(IHttpIndexingService.class);
		AbstractLuceneQueryResults results = (AbstractLuceneQueryResults) ((LuceneService) ServiceRegistry.lookup(ILuceneService.class)).search(
				query, new HashMap<String, String[]>(), false, indexing, indexing.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, null), null, -1, false);
		Dataset triples = (Dataset) ServiceRegistry.lookup(IRDFService.class).getProvider(IRDFService.PRIVATE_LIVE_INDEX);
		StringBuilder hits = new StringBuilder();
		// The dataset is read inside a read transaction, ended in finally together with closing
		// the results.
		triples.begin(ReadWrite.READ);
		try {
			for (Iterator<LuceneHit> i = results.iterator(0); i.hasNext();) {
				String uri = i.next().getFrontSideUri();
				// Any graph and any predicate: only whether the URI is a subject is checked.
				boolean described = triples.asDatasetGraph().find(Node.ANY, NodeFactory.createURI(uri), Node.ANY, Node.ANY).hasNext();
				hits.append(uri).append(described ? " triples " : " "); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			triples.end();
			results.close();
		}
		return hits.toString();
	}

	@Test
	public void addTablesMergesConsumerIndexesIntoTheInternalOnes() throws Exception {
		System.setProperty(PUBLIC_CONSUMERS, CONSUMER);
		try {
			// With the consumer public, the merge removes its directory and raises every internal
			// index to 3.0.
			setIndexVersions("2.2"); //$NON-NLS-1$
			assertEquals(0, Repotools.run("-addTables")); //$NON-NLS-1$
			assertFalse(new File(indices(), CONSUMER).exists());
			assertInternalIndexVersions("3.0"); //$NON-NLS-1$
			start(false);
			assertTrue(search("alpha").contains("/storage/notes/alpha.txt triples")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(search("beta").contains("/storage/app/beta.txt triples")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			System.clearProperty(PUBLIC_CONSUMERS);
		}
	}

	@Test
	public void addTablesUpdatesAnOlderVersionAndReportsAFailedMerge() throws Exception {
		// The public consumers property is not set here, so the upgrade raises the versions but
		// keeps the consumer's directory.
		setIndexVersions("2.5"); //$NON-NLS-1$
		assertEquals(0, Repotools.run("-addTables")); //$NON-NLS-1$
		assertInternalIndexVersions("3.0"); //$NON-NLS-1$
		assertTrue(new File(indices(), CONSUMER).isDirectory());
		// a merge that stopped half-way leaves its marker: the next one refuses to run
		assertTrue(new File(internalRoot(), "JFSMergeMarker").createNewFile()); //$NON-NLS-1$
		assertEquals(IStatus.ERROR, Repotools.run("-addTables")); //$NON-NLS-1$
		// nothing to merge where no index exists yet
		FileUtils.deleteDirectory(indices());
		assertEquals(0, Repotools.run("-addTables")); //$NON-NLS-1$
	}

	@Test
	public void exportedDataIsImportedIntoAnEmptyDataDirectory() throws Exception {
		File exported = new File(dataDir, "exported.zip"); //$NON-NLS-1$
		assertEquals(0, Repotools.run("-export", "toFile=" + exported)); //$NON-NLS-1$ //$NON-NLS-2$
		File before = dataDir;
		// copy() makes a fresh data directory and points jfs.data at it. Deleting it lets the
		// import run into an empty directory.
		copy();
		FileUtils.deleteDirectory(dataDir);
		assertEquals(0, Repotools.run("-import", "fromFile=" + exported)); //$NON-NLS-1$ //$NON-NLS-2$
		// A second import meets a directory that is no longer empty and exits with 1.
		assertEquals(1, Repotools.run("-import", "fromFile=" + exported)); // into an empty data directory only //$NON-NLS-1$ //$NON-NLS-2$
		for (File file : FileUtils.listFiles(new File(before, "indices"), null, true)) //$NON-NLS-1$
			assertTrue(file.getPath(), FileUtils.contentEquals(file, new File(dataDir, file.getPath().substring(before.getPath().length()))));
		FileUtils.deleteQuietly(before);
		// The public URL must match the server that exported, since the indexes are bound to it.
		System.setProperty("jfs.port", String.valueOf(port)); // the public URL of the exported server //$NON-NLS-1$
		try {
			start(false);
		} finally {
			System.clearProperty("jfs.port"); //$NON-NLS-1$
		}
		assertTrue(search("alpha").contains("/storage/notes/alpha.txt triples")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void importSkipsAnotherIndexVersionKeepsNestedFilesAndRefusesPathsOutsideTheIndexRoot() throws Exception {
		FileUtils.cleanDirectory(dataDir);
		File file = new File(dataDir.getParentFile(), dataDir.getName() + ".zip"); //$NON-NLS-1$
		try {
			// An export of another index version is skipped: the import succeeds but writes no
			// indices directory.
			assertEquals(0, Repotools.run("-import", "fromFile=" + migrationData(file, AbstractIndexAgent.INDEX_VERSION - 1, "internal/jfs-textindex/x"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertFalse(indices().exists());
			FileUtils.cleanDirectory(dataDir);
			// the file of a nested directory comes before the one of its parent
			assertEquals(0, Repotools.run("-import", "fromFile=" + migrationData(file, AbstractIndexAgent.INDEX_VERSION, "internal/jfs-textindex/sub/x", "internal/jfs-textindex/y"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(new File(indices(), "internal/jfs-textindex/sub/x").isFile()); //$NON-NLS-1$
			FileUtils.cleanDirectory(dataDir);
			// A path that leaves the index root fails the import with 255, and nothing is written
			// outside.
			assertEquals(255, Repotools.run("-import", "fromFile=" + migrationData(file, AbstractIndexAgent.INDEX_VERSION, "../outside/x"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertFalse(new File(dataDir, "outside").exists()); //$NON-NLS-1$
			assertEquals(255, Repotools.run("-import")); // no fromFile //$NON-NLS-1$
		} finally {
			file.delete();
		}
	}

	/** An export file holding the migration data of files of one byte, in that order, as exportData writes it. */
	private static File migrationData(File file, float version, String... paths) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// The import finds the data under the handler's class name.
		zip.putNextEntry(new ZipEntry("handlers/" + IndexDataMigrationHandler.class.getName())); //$NON-NLS-1$
		DataOutputStream out = new DataOutputStream(zip);
		out.writeFloat(version);
		for (String path : paths) {
			out.writeUTF(path);
			out.writeInt(1);
			out.write('x');
		}
		out.writeUTF(""); //$NON-NLS-1$
		// Closing the data stream also finishes the zip.
		out.close();
		return file;
	}

	@Test
	public void createTablesClearsTheIndexStoreOnly() throws Exception {
		File other = new File(indices(), "backups/notes.txt"); //$NON-NLS-1$
		FileUtils.writeStringToFile(other, "not an index", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, Repotools.run("-createTables")); //$NON-NLS-1$
		// Only the unrelated directory remains.
		assertEquals(Arrays.asList("backups"), Arrays.asList(indices().list())); //$NON-NLS-1$
		assertTrue(other.isFile());
	}

	@Test
	public void diagnosticsFindSoundIndexesOkAndReportAFailedCompaction() throws Exception {
		start(true);
		search("alpha"); //$NON-NLS-1$
		for (String id : new String[] { IndicesDiagnostics.ID, CompactionDiagnostics.ID, CleanUpUnusedVersionsDiagnostics.ID })
			assertTrue(id, diagnostic(id).contains(id + ": OK</h2>")); //$NON-NLS-1$
		// a file where the compaction builds its copy of the store
		FileUtils.writeStringToFile(new File(internalRoot(), "jfs-rdfindex/compaction"), "", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ServiceRegistry.lookup(IHttpIndexingService.class).compactIndexes();
		String result = diagnostic(CompactionDiagnostics.ID);
		// The diagnostic may still read OK right after compactIndexes returns, so it is polled up
		// to 100 times, 100 ms apart.
		for (int i = 0; i < 100 && result.contains(": OK</h2>"); i++, Thread.sleep(100)) //$NON-NLS-1$
			result = diagnostic(CompactionDiagnostics.ID);
		assertTrue(result, result.contains(": ERROR</h2>") && result.contains("jfs-rdfindex")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void indicesDiagnosticReportsANewerIndexAndLowDiskSpace() throws Exception {
		// The threshold is set only while the host starts. The report is expected to name the
		// indices directory.
		System.setProperty("disk.space.warning.threshold", "1000000000"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			start(true);
		} finally {
			System.clearProperty("disk.space.warning.threshold"); //$NON-NLS-1$
		}
		File textIndex = new File(internalRoot(), "jfs-textindex"); //$NON-NLS-1$
		File properties = new File(textIndex, "index.properties"); //$NON-NLS-1$
		// The text index now claims version 4.0, newer than the 3.0 this code writes, so opening
		// it must fail.
		FileUtils.writeStringToFile(properties, FileUtils.readFileToString(properties, "UTF-8").replace("indexVersion=3.0", "indexVersion=4.0"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			search("alpha"); //$NON-NLS-1$
			fail();
		} catch (UnusableIndicesException e) {
			// the text index cannot be used
		}
		String result = diagnostic(IndicesDiagnostics.ID);
		assertTrue(result, result.contains(": ERROR</h2>") && result.contains(textIndex.getCanonicalPath()) && result.contains(indices().getPath())); //$NON-NLS-1$
	}
}
