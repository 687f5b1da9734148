/*
 * Restores JFS and full-text indexes from a zip backup into the locations the services report.
 * execute checks that the fromFile path exists, that the server is stopped and the database
 * exists, logs in and validates components, then calls restore; any exception is logged and
 * becomes RC_RESTORATION_HAS_FAILED, and logout happens only after a successful login. restore
 * asks for confirmation, then extracts each entry into the full-text location when its zip comment
 * equals the full-text service's full index name, or into the JFS index root otherwise, clearing
 * each target directory once before writing into it.
 */
package com.ibm.team.jfs.indexing.command;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestoreJFSIndexesCommand extends LocalRepositoryCommand {

	private static final int RC_SERVER_IS_RUNNING = 1;
	private static final int RC_DATABASE_DOES_NOT_EXIST = 2;
	private static final int RC_FAILED_TO_LOGIN = 3;
	private static final int RC_COMPONENT_VERSION_MISMATCH = 4;
	private static final int RC_FAILED_TO_ACQUIRE_INDEXING_SERVICE = 5;
	private static final int RC_CANCELED_BY_USER = 6;
	private static final int RC_BACKUP_FILE_DOESNOT_EXIT = 7;
	private static final int RC_RESTORATION_HAS_FAILED = 8;

	private static final String FROM_FILE = "fromFile";
	

	protected int execute() throws Exception {
		boolean loginSuccessful = false;
		try {
			String fileName = getParameter(FROM_FILE);
			// Checked before the registry starts, so a wrong path fails fast with
			// RC_BACKUP_FILE_DOESNOT_EXIT.
			if(!new File(fileName).exists()){
				logBackupFileDoesNotExit(fileName);
				return RC_BACKUP_FILE_DOESNOT_EXIT;
			}
			setDoNotStartServerOnVersionMismatchError();
			
			TeamServiceRegistry.INSTANCE.start();
			
			if (isServerRunning()) {
				return RC_SERVER_IS_RUNNING;
			}

			if (!databaseExists()) {
				logDatabaseDoesNotExistMessage();
				return RC_DATABASE_DOES_NOT_EXIST;
			} else {
				loginSuccessful = login();
				if (!loginSuccessful)
					return RC_FAILED_TO_LOGIN;

				if (!validateInstalledComponents())
					return RC_COMPONENT_VERSION_MISMATCH;

				return restore(fileName);
			}

		} catch (Exception e) {
			logFailureMessage(e);
			return RC_RESTORATION_HAS_FAILED;
		} finally {
			if (loginSuccessful)
				logout();
		}
	}

	private int restore(String fileName) throws Exception {
		IHttpIndexingService indexingService = getService(IHttpIndexingService.class);
		if (indexingService == null) {
			logError(Messages
					.getServerString("RestoreJFSIndexesCommand.FailedToAcquireIndexingService")); //$NON-NLS-1$
			return RC_FAILED_TO_ACQUIRE_INDEXING_SERVICE;
		}

		String jfsIndexesLocation = indexingService.getIndexRootDirectory();
		// The full-text service is looked up by interface name and queried reflectively;
		// getDeclaredMethod finds only methods declared on the service's runtime class itself, not
		// inherited ones.
		Object fullTextService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");
        Method method = fullTextService.getClass().getDeclaredMethod("getIndexLocation");
        String fullTextIndexesLocation = (String) method.invoke(fullTextService);

		// Confirmation comes before anything is deleted or written, so declining leaves both index
		// directories unchanged.
		if (isPromptRequired()) {
			boolean confirmed = promptForDestinationDeletionConfirmation(jfsIndexesLocation, fullTextIndexesLocation);
			if (!confirmed) {
				logAbordedPerUserRequest();
				return RC_CANCELED_BY_USER;
			}
		}

		logRestoringMessage(fileName, jfsIndexesLocation, fullTextIndexesLocation);
		
		// Parent directories already cleared during this run; checked so later entries in the same
		// directory do not delete files an earlier entry just restored.
		ArrayList<File> processedDirs = new ArrayList<File>();
		BufferedInputStream zipInput = null;
		FileOutputStream fileOutput = null;
		ZipFile zipFile = new ZipFile(fileName);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();

        method = fullTextService.getClass().getDeclaredMethod("getFullIndexName"); //$NON-NLS-1$
        String fullIndexName = (String)method.invoke(fullTextService);

        while (entries.hasMoreElements()) {
            String dest = jfsIndexesLocation;
			ZipEntry zipEntry = entries.nextElement();
			// Routing depends only on the zip comment, so an entry without the matching comment
			// goes under the JFS location.
			if(fullIndexName.equals(zipEntry.getComment())){
			    dest = fullTextIndexesLocation;
			}

			// Reject entries that would be written outside the destination directory
			File target = new File(dest + File.separatorChar + zipEntry.getName());
			// An entry such as ../x resolves outside dest; the IOException ends the restore, which
			// execute reports as RC_RESTORATION_HAS_FAILED, and entries already extracted stay on
			// disk.
			if (!target.getCanonicalPath().startsWith(new File(dest).getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid zip entry: " + zipEntry.getName());
			}

			zipInput = new BufferedInputStream(zipFile.getInputStream(zipEntry));

			// For entry foo/bar/x.idx under /idx this is /idx/foo/bar; an existing directory is
			// emptied the first time it is seen, then recreated by mkdirs below.
			File parentDir = new File(dest + File.separatorChar + zipEntry.getName()).getParentFile();
			if (parentDir != null && parentDir.exists() && !processedDirs.contains(parentDir)) {
				deleteDir(parentDir, processedDirs);
			}
			processedDirs.add(parentDir);
			
			new File(dest + File.separatorChar + zipEntry.getName()).getParentFile().mkdirs();
			
			fileOutput = new FileOutputStream(dest + File.separatorChar + zipEntry.getName());
			byte b[] = new byte[256];
			
			int len = 0;
			// Copies in 256-byte chunks until read returns -1; the nested finally closes the input
			// stream even if closing the output throws.
			try {
				while ((len = zipInput.read(b)) > 0) { 
					fileOutput.write(b, 0, len); 
				}
			} finally {
				try {
					if (fileOutput != null)
						fileOutput.close(); 
				} finally {
					if (zipInput != null)
						zipInput.close(); 
				}
			}
		}
		zipFile.close();
		
		return 0;
	}

	/**
	 * Deletes every file under dir and recurses into subdirectories not in restoredDirs, so
	 * directories restored earlier in this run survive; dir itself is removed only if empty
	 * afterwards, so a restored subdirectory keeps its parent.
	 */
	private void deleteDir(File dir, ArrayList<File> restoredDirs) throws IOException {
	    File[] files = dir.listFiles();
	    if(files != null) {
	        for (File file : files) {
	            if (file.isDirectory()) {
	                if (!restoredDirs.contains(file))
	                    deleteDir(file, restoredDirs);
	            } else {
	                deleteFile(file);
	            }
	        }
	    }
	    if (dir.list().length == 0)
	        deleteFile(dir);
	}

    /**
     * Turns a failed delete into an IOException naming the canonical path, which aborts the
     * restore.
     */
    private void deleteFile(File file) throws IOException {
        if(!file.delete()) {
            throw new IOException("Could not delete " + file.getCanonicalPath());
        }
    }
	
	/**
	 * Logs the backup file with each destination's canonical path, one message per index type.
	 */
	private void logRestoringMessage(String zipfile, String jfsIndexesLocation, String fullTextIndexesLocation) throws IOException {
		String pattern = Messages.getServerString("RestoreJFSIndexesCommand.RestoringJFSIndexes"); //$NON-NLS-1$
		String message = NLS.bind( pattern, zipfile, new File(jfsIndexesLocation).getCanonicalPath().toString() );
		logInfo(message);
		
		pattern = Messages.getServerString("RestoreJFSIndexesCommand.RestoringFullTextIndexes"); //$NON-NLS-1$
		message = NLS.bind( pattern, zipfile, new File(fullTextIndexesLocation).getCanonicalPath().toString() );
		logInfo(message);
	
	}

	private void logBackupFileDoesNotExit(String fileName) {
		String pattern = Messages.getServerString("RestoreJFSIndexesCommand.BackupFileDoesNotExit"); //$NON-NLS-1$
		String message = NLS.bind(pattern, fileName);
		logError(message);
	}
		
	private boolean promptForDestinationDeletionConfirmation(String jfsIndexesLocation, String fullTextIndexesLocation) throws IOException {
		String positiveResponse = Messages.getServerString("RestoreJFSIndexesCommand.PositiveSingleCharacterResponse"); //$NON-NLS-1$
		String pattern = Messages.getServerString("RestoreJFSIndexesCommand.AboutOverwriteDestinationWarning"); //$NON-NLS-1$
		String message = NLS.bind(pattern, new File(jfsIndexesLocation).getCanonicalPath(), 
                                          new File(fullTextIndexesLocation).getCanonicalPath(), 
									      positiveResponse);

		return prompt(message, positiveResponse);
	}

	private void logAbordedPerUserRequest() {
		String message = Messages.getServerString("RestoreJFSIndexesCommand.abortedPerUserRequest"); //$NON-NLS-1$
		logInfo(message);
	}
	
	private void logFailureMessage(Exception e) {
		String message = Messages.getServerString("RestoreJFSIndexesCommand.RestoreIndexFailed"); //$NON-NLS-1$
		logError(message, e);
	}
}
