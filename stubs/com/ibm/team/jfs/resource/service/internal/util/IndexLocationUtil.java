/* Stand-in for the JFS framework's IndexLocationUtil (host absent): where the index directories are. */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.File;
import java.net.URI;

import org.apache.commons.logging.Log;

public class IndexLocationUtil {
	private static final IndexLocationUtil INSTANCE = new IndexLocationUtil();

	public static IndexLocationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The index root: {@code configuredRoot} if absolute, else resolved against the application's configuration directory
	 * (the file URL {@code contextConfigUrl}; the working directory if it is no file URL); "indices" if none is configured.
	 */
	public static String getIndexRootDirectory(String contextConfigUrl, String configuredRoot, Log log) {
		File root = new File(configuredRoot == null || configuredRoot.trim().length() == 0 ? "indices" : configuredRoot.trim());
		if (root.isAbsolute())
			return root.getPath();
		File base = new File(".");
		try {
			if (contextConfigUrl != null && contextConfigUrl.startsWith("file:"))
				base = new File(new URI(contextConfigUrl));
		} catch (Exception e) {
			log.warn(contextConfigUrl, e);
		}
		return new File(base, root.getPath()).getAbsolutePath();
	}

	/** The directory {@code locationName} under {@code indexRoot}, created if missing; {@code readWrite[0]} tells if usable. */
	public String getIndexLocation(String indexRoot, String locationName, Log log, boolean[] readWrite) {
		File location = new File(indexRoot, locationName);
		if (!location.isDirectory() && !location.mkdirs())
			log.warn("Cannot create the index directory " + location);
		if (readWrite != null && readWrite.length > 0)
			readWrite[0] = indexLocationReadWritable(location);
		return location.getAbsolutePath();
	}

	/** Whether the index directory can be read and written, or does not exist (yet). */
	public static boolean indexLocationReadWritable(File location) {
		return !location.exists() || location.canRead() && location.canWrite();
	}
}
