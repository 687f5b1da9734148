package com.ibm.team.jfs.indexing.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.ibm.team.jazz.host.JazzServer;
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
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;

/**
 * Jobs 46, 47, 49 and 51: the host, started without HTTP as repotools starts it, runs the migration handlers, the
 * create-tables participant and the diagnostics that plugin.xml declares; each test on a copy of one indexed data directory.
 */
public class MaintenanceTest {
	private static final String PUBLIC_CONSUMERS = "jfs.oauth.public.consumers"; //$NON-NLS-1$
	private static final String CONSUMER = "rm"; //$NON-NLS-1$
	private static File indexed;
	private File dataDir;
	private JazzServer server;

	/** beta.txt in the indexes of a public consumer, then alpha.txt in the internal ones, as an older version indexed them. */
	@BeforeClass
	public static void index() throws Exception {
		indexed = Files.createTempDirectory("indexed").toFile(); //$NON-NLS-1$
		System.setProperty(PUBLIC_CONSUMERS, CONSUMER);
		JazzServer server = JazzServer.start(indexed, -1);
		try {
			HttpIndexingService.ENABLE_MULTI_INDEXING = true; // as the older version did
			store(server, CONSUMER, "app", "beta.txt", "beta"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			store(server, null, "notes", "alpha.txt", "alpha"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ServerTestSupport.waitUntilIndexed(false);
		} finally {
			server.stop();
			System.clearProperty(PUBLIC_CONSUMERS);
		}
	}

	@AfterClass
	public static void deleteIndexed() {
		FileUtils.deleteQuietly(indexed);
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
		FileUtils.deleteQuietly(dataDir);
	}

	/** Stores a resource as a request of that OAuth consumer (or of none) would. */
	private static void store(JazzServer server, String consumer, String area, String name, String text) throws Exception {
		TeamServiceContext.getCurrent().setConsumerKey(consumer);
		try {
			server.getRepository().store(area, name, "text/plain", new ByteArrayInputStream(text.getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			TeamServiceContext.getCurrent().setConsumerKey(null);
		}
	}

	/** Starts the host on a copy of the indexed data directory. */
	private void start() throws Exception {
		dataDir = Files.createTempDirectory("maint").toFile(); //$NON-NLS-1$
		FileUtils.copyDirectory(indexed, dataDir);
		server = JazzServer.start(dataDir, -1);
	}

	private File indices() {
		return new File(dataDir, "indices"); //$NON-NLS-1$
	}

	private File internalRoot() {
		return new File(indices(), server.getRepository().getRepositoryRootId());
	}

	private void setIndexVersions(String version) throws Exception {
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
				query, new HashMap<String, String[]>(), false, indexing, indexing.getLiveIndexAgent(1, null), null, -1, false);
		Dataset triples = (Dataset) ServiceRegistry.lookup(IRDFService.class).getProvider(IRDFService.PRIVATE_LIVE_INDEX);
		StringBuilder hits = new StringBuilder();
		triples.begin(ReadWrite.READ);
		try {
			for (Iterator<LuceneHit> i = results.iterator(0); i.hasNext();) {
				String uri = i.next().getFrontSideUri();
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
			start();
			setIndexVersions("2.2"); //$NON-NLS-1$
			IStatus status = server.getExtensions(PostAddTablesIndexesMerge.class).get(0).postAddTables();
			assertTrue(status.getMessage(), status.isOK());
			assertFalse(new File(indices(), CONSUMER).exists());
			assertInternalIndexVersions("3.0"); //$NON-NLS-1$
			assertTrue(search("alpha").contains("/storage/notes/alpha.txt triples")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(search("beta").contains("/storage/app/beta.txt triples")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			System.clearProperty(PUBLIC_CONSUMERS);
		}
	}

	@Test
	public void addTablesUpdatesAnOlderVersionAndReportsAFailedMerge() throws Exception {
		start();
		setIndexVersions("2.5"); //$NON-NLS-1$
		PostAddTablesIndexesMerge handler = server.getExtensions(PostAddTablesIndexesMerge.class).get(0);
		assertTrue(handler.postAddTables().isOK());
		assertInternalIndexVersions("3.0"); //$NON-NLS-1$
		assertTrue(new File(indices(), CONSUMER).isDirectory());
		// a merge that stopped half-way leaves its marker: the next one refuses to run
		assertTrue(new File(internalRoot(), "JFSMergeMarker").createNewFile()); //$NON-NLS-1$
		assertEquals(IStatus.ERROR, handler.postAddTables().getSeverity());
	}

	@Test
	public void exportedIndexesAreImportedIntoAnEmptyIndexRoot() throws Exception {
		start();
		IndexDataMigrationHandler handler = server.getExtensions(IndexDataMigrationHandler.class).get(0);
		ByteArrayOutputStream exported = new ByteArrayOutputStream();
		handler.exportData(exported);
		File before = new File(dataDir, "exported"); //$NON-NLS-1$
		FileUtils.moveDirectory(indices(), before);
		handler.importData(new ByteArrayInputStream(exported.toByteArray()));
		for (File file : FileUtils.listFiles(before, null, true))
			assertTrue(file.getPath(), FileUtils.contentEquals(file, new File(indices(), file.getPath().substring(before.getPath().length()))));
		assertTrue(search("alpha").contains("/storage/notes/alpha.txt triples")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void importSkipsAnotherIndexVersionAndRefusesPathsOutsideTheIndexRoot() throws Exception {
		start();
		IndexDataMigrationHandler handler = server.getExtensions(IndexDataMigrationHandler.class).get(0);
		FileUtils.deleteDirectory(indices());
		handler.importData(new ByteArrayInputStream(migrationData(AbstractIndexAgent.INDEX_VERSION - 1, "internal/jfs-textindex/x"))); //$NON-NLS-1$
		assertFalse(indices().exists());
		try {
			handler.importData(new ByteArrayInputStream(migrationData(AbstractIndexAgent.INDEX_VERSION, "../outside/x"))); //$NON-NLS-1$
			fail();
		} catch (TeamRepositoryException e) {
			assertFalse(new File(dataDir, "outside").exists()); //$NON-NLS-1$
		}
	}

	/** Migration data of one file, as exportData writes it. */
	private static byte[] migrationData(float version, String path) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeFloat(version);
		out.writeUTF(path);
		out.writeInt(1);
		out.write('x');
		out.writeUTF(""); //$NON-NLS-1$
		out.close();
		return bytes.toByteArray();
	}

	@Test
	public void createTablesClearsTheIndexStoreOnly() throws Exception {
		start();
		File other = new File(indices(), "backups/notes.txt"); //$NON-NLS-1$
		FileUtils.writeStringToFile(other, "not an index", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		IStatus status = server.getExtensions(ResetIndicesCreateTablesParticipant.class).get(0).postCreateTables();
		assertTrue(status.getMessage(), status.isOK());
		assertEquals(Arrays.asList("backups"), Arrays.asList(indices().list())); //$NON-NLS-1$
		assertTrue(other.isFile());
	}

	@Test
	public void diagnosticsFindSoundIndexesOkAndReportAFailedCompaction() throws Exception {
		start();
		search("alpha"); //$NON-NLS-1$
		for (String id : new String[] { IndicesDiagnostics.ID, CompactionDiagnostics.ID, CleanUpUnusedVersionsDiagnostics.ID })
			assertEquals(id, "OK", server.runDiagnostic(id)[0]); //$NON-NLS-1$
		// a file where the compaction builds its copy of the store
		FileUtils.writeStringToFile(new File(internalRoot(), "jfs-rdfindex/compaction"), "", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ServiceRegistry.lookup(IHttpIndexingService.class).compactIndexes();
		String[] result = server.runDiagnostic(CompactionDiagnostics.ID);
		for (int i = 0; i < 100 && "OK".equals(result[0]); i++, Thread.sleep(100)) //$NON-NLS-1$
			result = server.runDiagnostic(CompactionDiagnostics.ID);
		assertEquals("ERROR", result[0]); //$NON-NLS-1$
		assertTrue(result[1], result[1].contains("jfs-rdfindex")); //$NON-NLS-1$
	}

	@Test
	public void indicesDiagnosticReportsANewerIndexAndLowDiskSpace() throws Exception {
		System.setProperty("disk.space.warning.threshold", "1000000000"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			start();
		} finally {
			System.clearProperty("disk.space.warning.threshold"); //$NON-NLS-1$
		}
		File textIndex = new File(internalRoot(), "jfs-textindex"); //$NON-NLS-1$
		File properties = new File(textIndex, "index.properties"); //$NON-NLS-1$
		FileUtils.writeStringToFile(properties, FileUtils.readFileToString(properties, "UTF-8").replace("indexVersion=3.0", "indexVersion=4.0"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			search("alpha"); //$NON-NLS-1$
			fail();
		} catch (UnusableIndicesException e) {
			// the text index cannot be used
		}
		String[] result = server.runDiagnostic(IndicesDiagnostics.ID);
		assertEquals("ERROR", result[0]); //$NON-NLS-1$
		assertTrue(result[1], result[1].contains(textIndex.getCanonicalPath()) && result[1].contains(indices().getPath()));
	}
}
