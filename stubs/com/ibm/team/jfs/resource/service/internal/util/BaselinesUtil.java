/* Stand-in for the JFS framework's BaselinesUtil (host absent): the files in which a migration hands baselines over. */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.File;

import org.apache.commons.logging.Log;

public final class BaselinesUtil {
	private BaselinesUtil() {
	}

	/** The sub-directory of an application (by auth key), created if missing; null if it cannot be. */
	public static File getMigrationSubDir(File baselinesDir, String authKey, Log log) {
		File dir = new File(baselinesDir, authKey);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			if (log != null)
				log.warn("Cannot create " + dir);
			return null;
		}
		return dir;
	}

	/** The baseline files a migration of that storage left; where the host keeps them comes with the stand-in host. */
	public static File[] getMigrationDirFiles(String provisionUrl, String storageId, Log log) {
		throw new UnsupportedOperationException("migration directory of the host");
	}

	public static void deleteMigrationSubDir(String storageId, Log log) {
		throw new UnsupportedOperationException("migration directory of the host");
	}
}
