/* Stand-in for the work-item full-text services of the absent host (IFullTextService, IFullTextDiagnosticService), which
 * the indexing code reaches by reflection through OsgiServicesManager: the repository holds no work items, so their Lucene
 * index (<data dir>/fulltext/workitems) is empty, but it is located, measured, backed up, checked and kept in sync. */
package com.ibm.team.jazz.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.jfs.indexing.common.IDiagnosticResult;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;

public class FullTextService {
	private static final String INDEX_NAME = "workitems"; //$NON-NLS-1$
	private final File location;
	private final File index;
	/** Present while a server uses the index: found at start, it tells that the last one did not stop gracefully. */
	private final File inUse;
	private boolean corrupted;

	FullTextService(File location) {
		this.location = location;
		index = new File(location, INDEX_NAME);
		inUse = new File(location, "in-use"); //$NON-NLS-1$
	}

	synchronized void start() {
		index.mkdirs();
		corrupted = inUse.exists();
		try {
			inUse.createNewFile();
			Directory dir = FSDirectory.open(index);
			try {
				if (!IndexReader.indexExists(dir))
					writer(dir).close(); // an empty index
			} finally {
				dir.close();
			}
		} catch (IOException e) {
			corrupted = true;
		}
	}

	private static IndexWriter writer(Directory dir) throws IOException {
		return new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
	}

	synchronized void stop() {
		inUse.delete();
	}

	public String getIndexLocation() {
		return location.getAbsolutePath();
	}

	/** The comment of the backup zip entries that belong to this index. */
	public String getFullIndexName() {
		return INDEX_NAME;
	}

	/** Whether the index was left by a server that did not stop gracefully. */
	public synchronized boolean corruptedIndexes() {
		return corrupted;
	}

	public long getIndexDiskSpace() {
		return index.isDirectory() ? FileUtils.sizeOfDirectory(index) : 0;
	}

	public long getBackupIndexSize(String backupId) {
		return getIndexDiskSpace();
	}

	/** Writes the index files as entries "workitems/..." commented with the index name, adding their sizes to the progress. */
	public synchronized void backup(ZipOutputStream zip, String backupId, Map<String, Long> progress) throws IOException {
		String root = location.getAbsolutePath() + File.separator;
		for (File f : index.isDirectory() ? FileUtils.listFiles(index, null, true) : Collections.<File>emptyList()) {
			ZipEntry entry = new ZipEntry(f.getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/'));
			entry.setComment(INDEX_NAME);
			zip.putNextEntry(entry);
			InputStream in = new FileInputStream(f);
			try {
				long length = StreamUtil.copyAllBytes(in, zip);
				Long done = progress.get(backupId);
				progress.put(backupId, Long.valueOf((done == null ? 0 : done.longValue()) + length));
			} finally {
				in.close();
			}
			zip.closeEntry();
		}
	}

	/** A backup takes no snapshot of this index, so there is nothing to release. */
	public void clearBackup(String backupId) {
	}

	public void renderProgress(PrintStream out) {
		out.append("  <jazz:fullTextIndex>\n    <jazz:indexerStatus>\n      <jazz:indexName>").append(INDEX_NAME) //$NON-NLS-1$
				.append("</jazz:indexName>\n      <jazz:backlog rdf:datatype=\"http://www.w3.org/2001/XMLSchema#int\">0</jazz:backlog>\n") //$NON-NLS-1$
				.append("      <jazz:indexSize rdf:datatype=\"http://www.w3.org/2001/XMLSchema#long\">") //$NON-NLS-1$
				.append(Long.toString(getIndexDiskSpace())).append("</jazz:indexSize>\n      <jazz:availability rdf:resource=\"") //$NON-NLS-1$
				.append(usable() ? JFSConstants.JAZZ_AVAILABILITY_AVAILABLE : JFSConstants.JAZZ_AVAILABILITY_DISCONNECTED)
				.append("\"/>\n    </jazz:indexerStatus>\n  </jazz:fullTextIndex>\n"); //$NON-NLS-1$
	}

	/** Brings the index in line with the repository, which holds no work items: drops any document; true if there were. */
	public synchronized Boolean updateIndex(IProgressMonitor monitor) throws IOException {
		Directory dir = FSDirectory.open(index);
		try {
			IndexWriter writer = writer(dir);
			try {
				boolean stale = writer.numDocs() > 0;
				if (stale)
					writer.deleteAll();
				return Boolean.valueOf(stale);
			} finally {
				writer.close();
			}
		} finally {
			dir.close();
		}
	}

	public void diagnose(IDiagnosticResult result) {
		if (!usable())
			result.error("The work item full-text index " + index.getAbsolutePath() + " is missing or not readable and writable"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private boolean usable() {
		return index.isDirectory() && index.canRead() && index.canWrite();
	}
}
