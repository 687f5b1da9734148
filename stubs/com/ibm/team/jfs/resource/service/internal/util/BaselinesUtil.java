/* Stand-in for the JFS framework's BaselinesUtil (host absent): the files in which a migration hands baselines over. */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.File;
import java.net.URI;

import org.apache.commons.logging.Log;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.ServiceRegistry;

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

	/** The files a migration of that storage left in migration-baselines/<storageId> of the directory provisionUrl names. */
	public static File[] getMigrationDirFiles(String provisionUrl, String storageId, Log log) {
		File dir = migrationSubDir(provisionUrl, storageId, log);
		return dir == null ? null : dir.listFiles();
	}

	/** Deletes that directory (of the configuration directory IProvisionService names) and its files. */
	public static void deleteMigrationSubDir(String storageId, Log log) {
		IProvisionService provision = ServiceRegistry.lookup(IProvisionService.class);
		File dir = provision == null ? null : migrationSubDir(provision.getContextConfigurationUrl(), storageId, log);
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File f : files)
				if (!f.delete() && log != null)
					log.warn("Cannot delete " + f); //$NON-NLS-1$
		if (dir != null && dir.exists() && !dir.delete() && log != null)
			log.warn("Cannot delete " + dir); //$NON-NLS-1$
	}

	private static File migrationSubDir(String provisionUrl, String storageId, Log log) {
		try {
			return new File(new File(new URI(provisionUrl)), "migration-baselines" + File.separator + storageId); //$NON-NLS-1$
		} catch (Exception e) {
			if (log != null)
				log.warn("Not a directory URL: " + provisionUrl, e); //$NON-NLS-1$
			return null;
		}
	}
}
