package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractDataMigrationHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Path;

/**
 * Exports and imports the index data so that the index directory can be migrated.
 *
 */
public class IndexDataMigrationHandler extends AbstractDataMigrationHandler {

    private static final int BUFFER_SIZE = 8192;
    private static final String CFG_ENABLE_INDEX_MIGRATION = "enable.index.migration"; //$NON-NLS-1$
    
    /**
     * This method will delete the specified directory together with all of
     * its contents.
     * 
     * @param dir - The directory to delete.
     * @throws IOException
     */
    private void deleteDir(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0, length = files.length; i < length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    deleteFile(file);
                }
            }
        }
        deleteFile(dir);
    }
    
    /**
     * Deletes a single file.
     * 
     * @param file - The file to delete.
     * @throws IOException
     */
    private void deleteFile(File file) throws IOException {
        if (!file.delete()) {
            throw new IOException("Could not delete " + file.getCanonicalPath()); //$NON-NLS-1$
        }
    }

    /**
     * Stream format: the index version as a float, then for each file its relative path (UTF), its
     * length and its bytes, ended by an empty path. importData reads it in that order.
     */
    @Override
    public void exportData(OutputStream outputStream) throws TeamRepositoryException {
        // We allow users to disable the index migration, when necessary.
        if (!isIndexMigrationEnabled()) {
            return;
        }
        
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            // Obtain the index root locations from the index service.
            IHttpIndexingService indexingService = getService(IHttpIndexingService.class);
            File[] roots = indexingService.getConsumerIndexRoots();
            // With no roots nothing is written, not even the version. importData treats an empty
            // stream as nothing to import.
            if (roots != null) {
                // We write the index version so the import can skip data
                // written for a different index version.
                dataOutputStream.writeFloat(AbstractIndexAgent.INDEX_VERSION);
                for (int i = 0, length = roots.length; i < length; i++) {
                    File root = roots[i];
                    exportLocation(dataOutputStream, root.getAbsolutePath());
                }
                // Write end of transmission, which is an empty string.
                dataOutputStream.writeUTF(""); //$NON-NLS-1$
            }
        } catch (IOException e) {
            throw new TeamRepositoryException("Exception exporting index data", e); //$NON-NLS-1$
        }
    }
    
    private void exportDir(File dir, DataOutputStream outputStream, int rootPathLength) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0, length = files.length; i < length; i++) {
            File file = files[i];
            if (!file.isFile()) {
                exportDir(file, outputStream, rootPathLength);
                continue;
            }
            // Obtain the portable path.
            // We strip off the root path and send the remainder, since we want
            // to maintain the directory structure.
            // This way can read/write data from/to whatever directory
            // the user has chosen.
            String path = Path.fromOSString(file.getPath()).toPortableString();
            // rootPathLength covers the parent path plus its slash, so the path keeps the root's
            // own name. E.g. parent "/data/idx" (9) gives 10, and "/data/idx/app1/seg/f" becomes
            // "app1/seg/f".
            path = path.substring(rootPathLength);
            
            outputStream.writeUTF(path);
            // Write the file size: an int, or -1 followed by a long for a file of 2 GB or more.
            long fileLength = file.length();
            // A 3 GB file writes -1 and then the length as a long. The byte count must not change
            // between length() and the copy, or the reader falls out of step.
            outputStream.writeInt(fileLength > Integer.MAX_VALUE ? -1 : (int) fileLength);
            if (fileLength > Integer.MAX_VALUE) {
                outputStream.writeLong(fileLength);
            }
            
            // Write the entire file.
            byte[] buffer = new byte[BUFFER_SIZE];
            final InputStream stream = new BufferedInputStream(new FileInputStream(file));
            try {
                int readSize = 0;
                while ((readSize = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readSize);
                }
            } finally {
                try {
                    // A failed close is ignored; read errors still propagate.
                    stream.close();
                } catch (IOException e) { }
            }
        }
    }
    
    /**
     * Exports the index data from the specified location.
     * @param outputStream
     * @param location
     * @throws IOException
     */
    private void exportLocation(DataOutputStream outputStream, String location) throws IOException {
        if (location == null) {
            return;
        }
        File locationDir = new File(location);
        // The extra 1 skips the separator after the parent path.
        final int parentPathLength = Path.fromOSString(locationDir.getParentFile().getPath()).toPortableString().length();
        exportDir(locationDir, outputStream, parentPathLength + 1);
    }
    
    @Override
    public void importData(InputStream inputStream) throws TeamRepositoryException {
        // We allow users to disable the index migration, when necessary.
        if (!isIndexMigrationEnabled()) {
            return;
        }
        
        DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
        try {
            // The dataInputStream is empty if there are no index files to import.
            dataInputStream.mark(2);
            if (dataInputStream.read() == -1) {
                return;
            }
            dataInputStream.reset();

            // We do not continue to import if the index versions are different.
            // We avoid importing index data that may not work well with the
            // current index.
            float indexVersion = dataInputStream.readFloat();
            // The float is compared exactly. On a mismatch the whole import is skipped without
            // error.
            if (indexVersion != AbstractIndexAgent.INDEX_VERSION) {
                return;
            }
            
            // Create the new index location.
            File indexRoot = new File(getService(IHttpIndexingService.class).getIndexRootDirectory()); 
            // Every exported root is restored as a subdirectory of this one directory, named after
            // the root.
            indexRoot.mkdirs();

            importDir(indexRoot, dataInputStream);
            
        } catch (IOException e) {
            throw new TeamRepositoryException("Error importing index data", e); //$NON-NLS-1$
        }
    }
    
    private void importDir(File dir, DataInputStream inputStream) throws IOException {
        // The set of directories we have already seen and cleaned
        Set<File> seenDirectories = new HashSet<File>();

        String path = inputStream.readUTF();
        // The empty path written by the exporter ends the loop.
        while (!"".equals(path)) { //$NON-NLS-1$
            // Rejects paths that resolve outside dir, e.g. "../x".
            final File file = resolveImportFile(dir, path);
            File subdir = file.getParentFile();            
            // The first file in or below a directory cleans it, so that the files of a nested
            // directory that came before those of its parent are kept.
            File cleaned = null;
            // The walk climbs from the file's directory up to, but not including, dir, and stops
            // at the first directory already seen. "a/b/f1" cleans "a". A later "a/c/f2" cleans
            // only "a/c". A later "a/g" cleans nothing. Files directly in dir clean nothing.
            for (File parent = subdir; !dir.equals(parent) && seenDirectories.add(parent); parent = parent.getParentFile()) {
                cleaned = parent;
            }
            if (cleaned != null) {
                if (cleaned.exists()) {
                    deleteDir(cleaned);
                }
                subdir.mkdirs();
            }
            // Mirrors the exporter: -1 means a long length follows.
            long fileLength = inputStream.readInt();
            if (fileLength == -1) {
                fileLength = inputStream.readLong();
            }
            
            FileOutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int readSize = 0;
                long totalRead = 0;
                while (totalRead < fileLength) {
                    // Reads are capped at the bytes left for this file so the next entry's path is
                    // not consumed.
                    readSize = inputStream.read(buffer, 0, (int) Math.min(fileLength - totalRead, BUFFER_SIZE));
                    if (readSize == -1) {
                        break;
                    }
                    totalRead += readSize;
                    output.write(buffer, 0, readSize);
                }
                // A short stream throws here, and the partial file stays on disk.
                if (readSize == -1 && totalRead != fileLength) {
                    // It is an error if we did not receive the entire file.
                    // Throw an exception to indicate that the import is invalid.
                    String message = MessageFormat.format("The end of the migration data was hit before the entire file could be exported.  Only {0} bytes were found for the file \"{1}\" that should have been {2} bytes long.", //$NON-NLS-1$
                            new Object [] { Long.toString(totalRead), file.toString(), Long.toString(fileLength) });
                    throw new IOException(message);
                }
            } finally {
                output.close();
            }
            path = inputStream.readUTF();
        }
    }
    
    /**
     * The separator is appended so that a sibling such as "/idx2" does not pass a prefix check for
     * "/idx".
     */
    private File resolveImportFile(File dir, String path) throws IOException {
        final File file = new File(dir, path);
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException(MessageFormat.format("The migration data contains the path \"{0}\", which is outside the index directory.", //$NON-NLS-1$
                    new Object [] { path }));
        }
        return file;
    }
    
    /**
     * Indicates whether user has indicated to migrate the index.
     */
    private boolean isIndexMigrationEnabled() {
        // Only an explicit false disables migration; export and import both check it.
        Boolean enabled= getBooleanConfigProperty(CFG_ENABLE_INDEX_MIGRATION);
        if (enabled == null)
            // default to true
            return true;
        return enabled;
    }
}
