package com.ibm.team.jfs.indexing.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.jazz.host.FullTextService;
import com.ibm.team.jazz.host.JazzServer;
import com.ibm.team.jazz.host.Repotools;
import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.impl.ItemImpl;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.ServiceRegistry;

/**
 * The repotools commands, run as the launcher runs them on the data directory of a stopped server; rdfOptimize
 * runs HttpIndexingService.optimize, as the POST ?action=optimize of the indexing service does behind the licence check.
 */
public class RepotoolsCommandsTest {
	/** The data directory of the stopped server, holding "first.txt" and "later.txt", and a backup made between the two. */
	private static File stopped;
	private static File backup;
	private File dataDir;
	private String output;

	@BeforeClass
	public static void indexSomeResourcesThenStop() throws Exception {
		stopped = Files.createTempDirectory("repotools").toFile(); //$NON-NLS-1$
		// The zip lies beside the data directory, not in it, so the per-test copies do not include
		// it and the per-test deletion leaves it.
		backup = new File(stopped.getParentFile(), stopped.getName() + ".zip"); //$NON-NLS-1$
		JazzServer server = JazzServer.start(stopped, 0);
		try {
			String revision = server.getPublicUriRoot() + "storage/notes/first.txt?revision=" //$NON-NLS-1$
					+ ((ItemImpl) store("first.txt", "zebra")).getStateId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
			ServerTestSupport.repository().storeBaseline("b1", "application/rdf+xml", new ByteArrayInputStream(("<Baseline" //$NON-NLS-1$ //$NON-NLS-2$
					+ " xmlns=\"http://jazz.net/xmlns/foundation/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"" //$NON-NLS-1$
					+ " xmlns:dc=\"http://purl.org/dc/terms/\" rdf:about=\"\"><dc:references rdf:resource=\"" + revision //$NON-NLS-1$
					+ "\"/></Baseline>").getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
			// History agents included, so the backup holds everything recorded up to first.txt.
			ServerTestSupport.waitUntilIndexed(true);
			// what the backup POST of the indexing service does behind the licence check
			HttpIndexingService indexing = (HttpIndexingService) ServiceRegistry.lookup(IHttpIndexingService.class);
			Method totalSize = HttpIndexingService.class.getDeclaredMethod("getIndexTotalSize", String.class); //$NON-NLS-1$
			totalSize.setAccessible(true);
			// Called first, as the backup request does, with the id the calls below use.
			totalSize.invoke(indexing, "b"); //$NON-NLS-1$
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup));
			indexing.backupIndexes(zip, 2, "b"); //$NON-NLS-1$
			indexing.backupIndexes(zip, 1, "b"); //$NON-NLS-1$
			((FullTextService) OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService")) //$NON-NLS-1$
					.backup(zip, "b", indexing.backupIndexProgressMap); //$NON-NLS-1$
			zip.close();
			// Stored after the backup, so a restore must lose later.txt and a synchronize must
			// bring it back.
			store("later.txt", "giraffe"); //$NON-NLS-1$ //$NON-NLS-2$
			ServerTestSupport.waitUntilIndexed(true);
		} finally {
			// The commands run on the data directory of a stopped server, so the server stops even
			// when setup fails.
			server.stop();
		}
	}

	private static IResource store(String name, String text) throws Exception {
		return ServerTestSupport.repository().store("notes", name, "text/plain", new ByteArrayInputStream(text.getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@AfterClass
	public static void deleteStopped() {
		FileUtils.deleteQuietly(stopped);
		FileUtils.deleteQuietly(backup);
	}

	@Before
	public void copyStopped() throws Exception {
		dataDir = Files.createTempDirectory("repotools").toFile(); //$NON-NLS-1$
		// Commands change the indexes, so each test gets a fresh copy and no test depends on
		// another's run.
		FileUtils.copyDirectory(stopped, dataDir);
		// The launcher is pointed at the copy through jfs.data; deleteCopy clears it again.
		System.setProperty("jfs.data", dataDir.getPath()); //$NON-NLS-1$
	}

	@After
	public void deleteCopy() {
		System.clearProperty("jfs.data"); //$NON-NLS-1$
		FileUtils.deleteQuietly(dataDir);
	}

	/** Runs the launcher with that standard input, keeping what the command printed and the errors logged in output; returns the exit code. */
	private int repotools(String input, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Answers to a prompt come from this input; only ASCII answers are given, so the default
		// charset does not matter.
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(printed, true));
		// Standard output and error share one buffer, so the assertions see both.
		System.setErr(new PrintStream(printed, true));
		WriterAppender errors = new WriterAppender(new SimpleLayout(), printed);
		// SimpleLayout prefixes each event with its level, so a logged error shows as "ERROR" in
		// output, which verifyPassesSoundIndexes asserts is absent.
		errors.setThreshold(Level.ERROR);
		Logger.getRootLogger().addAppender(errors);
		try {
			return Repotools.run(args);
		} finally {
			// Restored in finally, so a command that throws leaves no redirected streams or extra
			// appender for later tests.
			Logger.getRootLogger().removeAppender(errors);
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
			output = printed.toString();
			// Echoed to the real output, so the test log still shows what the command printed.
			out.print(output);
		}
	}

	/** An index directory of the internal consumer. */
	private File index(String name) {
		// listFiles gives no order, so this relies on indices holding the one consumer folder.
		return new File(new File(dataDir, "indices").listFiles()[0], name); //$NON-NLS-1$
	}

	/** The stored fields of the documents of the text live index, read from the disk. */
	private String textIndex() throws Exception {
		// Read straight from the files; no server runs while the commands are tested.
		IndexReader reader = IndexReader.open(FSDirectory.open(index("jfs-textindex"))); //$NON-NLS-1$
		try {
			StringBuilder documents = new StringBuilder();
			for (int i = 0; i < reader.maxDoc(); i++)
				if (!reader.isDeleted(i))
					documents.append(reader.document(i)).append('\n');
			return documents.toString();
		} finally {
			reader.close();
		}
	}

	@Test
	public void reindexAllRebuildsTheIndexes() throws Exception {
		File marker = new File(index("jfs-rdfindex"), "jfs-sync.lock"); // left by an interrupted wipe: the store is reported corrupted //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(marker.createNewFile());
		assertEquals(0, repotools("", "-reindex", "all")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(output, output.contains("were reindexed successfully")); //$NON-NLS-1$
		assertTrue(textIndex().contains("later.txt")); //$NON-NLS-1$
		assertFalse(marker.exists());
	}

	@Test
	public void reindexReturnCodes() throws Exception {
		assertEquals(0, repotools("", "-reindex", "baselines=b1", "scope=search")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// b1 exists and nope does not: one unknown baseline makes the whole command return 9.
		assertEquals(9, repotools("", "-reindex", "baselines=b1,nope")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(output, output.contains("baselines/nope")); //$NON-NLS-1$
		// Answering n to the confirmation cancels with 6.
		assertEquals(6, repotools("n\n", "-reindex", "cluster")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// a server of another process serves the data directory: refused, its repository and full-text marker left as they are
		RandomAccessFile served = new RandomAccessFile(new File(dataDir, "server.lock"), "rw"); //$NON-NLS-1$ //$NON-NLS-2$
		// The lock is held until served is closed below.
		served.getChannel().lock();
		File inUse = new File(dataDir, "fulltext/in-use"); //$NON-NLS-1$
		try {
			assertTrue(inUse.createNewFile());
			assertEquals(1, repotools("", "-reindex", "all")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// A refused command leaves the full-text marker in place.
			assertTrue(inUse.isFile());
		} finally {
			served.close();
		}
	}

	@Test
	public void rdfOptimizeWritesTheStatisticsOfBothStores() {
		assertEquals(0, repotools("", "-rdfOptimize", "type=full")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(new File(index("jfs-rdfindex"), "stats.opt").isFile()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(new File(index("jfs-rdfhistory"), "stats.opt").isFile()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void restoreBringsBackTheIndexesOfTheBackup() throws Exception {
		// y confirms the restore prompt.
		assertEquals(0, repotools("y\n", "-restoreJFSIndexes", "fromFile=" + backup)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String documents = textIndex();
		// The backup was taken between the two stores, so first.txt must be indexed and later.txt
		// not.
		assertTrue(documents, documents.contains("first.txt") && !documents.contains("later.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void restoreReturnCodes() throws Exception {
		// A backup file that does not exist gives 7.
		assertEquals(7, repotools("", "-restoreJFSIndexes", "fromFile=" + new File(dataDir, "none.zip"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(6, repotools("n\n", "-restoreJFSIndexes", "fromFile=" + backup)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A cancelled restore leaves the current index, with later.txt, untouched.
		assertTrue(textIndex().contains("later.txt")); //$NON-NLS-1$
	}

	@Test
	public void restoreKeepsAFolderRestoredBeforeAFileOfItsParent() throws Exception {
		File archive = new File(dataDir, "order.zip"); //$NON-NLS-1$
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		// The entry in a subfolder comes first, then a file of its parent: writing b must not
		// remove the already restored sub/a.
		for (String name : new String[] { "workitems/sub/a", "workitems/b" }) { //$NON-NLS-1$ //$NON-NLS-2$
			ZipEntry entry = new ZipEntry(name);
			entry.setComment("workitems"); // an entry of the full-text index //$NON-NLS-1$
			zip.putNextEntry(entry);
			zip.write(1);
		}
		zip.close();
		// noPrompt skips the confirmation, so no input is needed.
		assertEquals(0, repotools("", "-restoreJFSIndexes", "noPrompt", "fromFile=" + archive)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(new File(dataDir, "fulltext/workitems/sub/a").isFile() && new File(dataDir, "fulltext/workitems/b").isFile()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void synchronizeBringsAnIndexBehindUpToDate() throws Exception {
		// The restore puts the indexes behind the repository, without later.txt, so synchronize
		// has something to catch up.
		assertEquals(0, repotools("", "-restoreJFSIndexes", "noPrompt", "fromFile=" + backup)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(0, repotools("", "-synchronizeJFSIndexes")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(output, output.contains("synchronized successfully")); //$NON-NLS-1$
		assertTrue(textIndex().contains("later.txt")); //$NON-NLS-1$
	}

	@Test
	public void verifyPassesSoundIndexes() {
		assertEquals(0, repotools("", "-verifyJFSIndexes", "mode=extensiveCheck")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(output, output.contains("verified successfully")); //$NON-NLS-1$
		assertFalse(output, output.contains("ERROR")); // nor when the host stops on the stores that the command checked //$NON-NLS-1$
	}

	@Test
	public void verifyReturnCodes() throws Exception {
		// only the location of a full-text index to check given: that one is verified
		assertEquals(0, repotools("", "-verifyJFSIndexes", "debugWiLocation=" + new File(dataDir, "fulltext"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// a failure that is no Jena exception
		File properties = new File(index("jfs-rdfindex"), "index.properties"); //$NON-NLS-1$ //$NON-NLS-2$
		// A non-numeric indexSize makes the check throw NumberFormatException, which gives exit
		// code 5.
		FileUtils.writeStringToFile(properties, FileUtils.readFileToString(properties, "UTF-8").replaceAll("indexSize=\\d+", "indexSize=x"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(5, repotools("", "-verifyJFSIndexes")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(output, output.contains("NumberFormatException")); // reported as it is //$NON-NLS-1$
	}

	@Test
	public void verifyReportsDamagedIndexes() throws Exception {
		File properties = new File(index("jfs-rdfindex"), "index.properties"); //$NON-NLS-1$ //$NON-NLS-2$
		// A numeric indexSize of 1 that differs from the real size yields "does not match the
		// index properties".
		FileUtils.writeStringToFile(properties, FileUtils.readFileToString(properties, "UTF-8").replaceAll("indexSize=\\d+", "indexSize=1"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (File file : index("jfs-textindex").listFiles()) //$NON-NLS-1$
			if (file.getName().endsWith(".frq")) { //$NON-NLS-1$
				RandomAccessFile truncated = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
				// Cutting each .frq file to a third of its length damages the text index; the
				// extensive check reports it while the exit code stays 0.
				truncated.setLength(file.length() / 3);
				truncated.close();
			}
		assertEquals(0, repotools("", "-verifyJFSIndexes", "mode=extensiveCheck", "logLevel=warnings")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(output, output.contains("does not match the index properties")); //$NON-NLS-1$
		assertTrue(output, output.contains("The indexes are corrupted")); //$NON-NLS-1$
	}
}
