package com.ibm.team.jfs.indexing.common;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Keeps two cluster nodes from opening the same index directory: a lock file
 * in the directory holds the id of the node that owns it.
 */
public final class JFSIndexLock {
	private static final String LOCK_FILE = "jfs-node.lock"; //$NON-NLS-1$
	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	private JFSIndexLock() {
	}

	/** Takes the lock for nodeId; false if another node owns it. */
	public static synchronized boolean lock(String nodeId, String indexLocation) throws IOException {
		File file = new File(indexLocation, LOCK_FILE);
		if (file.createNewFile()) {
			FileUtils.writeStringToFile(file, nodeId, ENCODING);
			return true;
		}
		return nodeId.equals(FileUtils.readFileToString(file, ENCODING));
	}

	/** Gives the lock up if nodeId owns it. */
	public static synchronized void release(String nodeId, String indexLocation) throws IOException {
		File file = new File(indexLocation, LOCK_FILE);
		if (file.exists() && nodeId.equals(FileUtils.readFileToString(file, ENCODING))) {
			FileUtils.forceDelete(file);
		}
	}
}
