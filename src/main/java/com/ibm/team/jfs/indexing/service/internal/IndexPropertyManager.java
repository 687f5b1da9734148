/*
 * Stores named settings of one index as key/value pairs in an index.properties file under the
 * index location. Nothing is held in memory, so every read reloads the whole file and every write
 * reloads, changes and rewrites it, all serialized on one lock. Each write also stamps a
 * properties-format version of 1.1, which versionMatches compares against. Read and write failures
 * are logged when a log is given and surface as IndexPropertyException.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.util.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * This class is responsible for managing the index.properties file. It will
 * update index properties as needed.
 *
 */
public class IndexPropertyManager implements IIndexPropertyManager {
    public final static String INDEX_PROPERTIES_FILE = "index.properties"; //$NON-NLS-1$

    private static String INDEX_VVCGC_LASTRUN = "vvcGcLastRun"; //$NON-NLS-1$
    private static String INDEX_VVCGC_DURATION = "vvcGcDuration"; //$NON-NLS-1$
    private static String INDEX_VVCGC_DELETE = "vvcGCDeleted"; //$NON-NLS-1$
    /**
     * Not reachable through the IndexProperty switches, because writeIndexPropertiesFile sets it
     * on every write and versionMatches reads it.
     */
    private static String INDEX_PROPERTY_PROPERTIES_VERSION = "indexPropertiesVersion"; //$NON-NLS-1$
    private static String INDEX_PROPERTY_JENA_FILE_MODE = "jenaFileMode"; //$NON-NLS-1$
    private static String INDEX_PROPERTY_INDEX_SIZE = "indexSize"; //$NON-NLS-1$
    private static String INDEX_PROPERTY_TDB_TYPE = "tdbType"; //$NON-NLS-1$
    private static String INDEX_PROPERTY_LAST_PERSISTED = "lastPersisted"; //$NON-NLS-1$
    private static String INDEX_PROPERTY_INDEX_VERSION = "indexVersion"; //$NON-NLS-1$
    private static String INDEX_PROPERTY_PUBLIC_URL = "publicUrl"; //$NON-NLS-1$
    private static String INDEX_PROPERTY_REPOSITORY_ROOT_ID = "repositoryRootId"; //$NON-NLS-1$


    // The index properties must be locked out as the data can't be read or written concurrently.  If it is, the read
    // and writes will step on one another.
    private final Object lock = new Object();
    /**
     * Canonical form when that can be resolved, otherwise the plain joined path.
     */
    private File indexPropertiesFile;
    private final Log log;

    /**
     * The file name is joined with a forward slash, so "/data/idx" gives
     * "/data/idx/index.properties". The log may be null, and every use of it checks for that.
     */
    public IndexPropertyManager(String indexLocation, Log log){
        try {
            indexPropertiesFile = new File(indexLocation + "/" + INDEX_PROPERTIES_FILE).getCanonicalFile(); //$NON-NLS-1$
        } catch (IOException e) {
            indexPropertiesFile = new File(indexLocation + "/" + INDEX_PROPERTIES_FILE); //$NON-NLS-1$
        }
        this.log = log;
    }

    /**
     * A missing file yields an empty Properties, so reads return null and the first write starts
     * from nothing. The stream is closed even when load throws.
     */
    private Properties readPropertiesFile() throws IOException {
        Properties indexProperties = new Properties();
        if (indexPropertiesFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(indexPropertiesFile);
                indexProperties.load(fis);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }
        return indexProperties;
    }

    @SuppressWarnings("nls")
    @Override
    public String readPropertyValue(IndexProperty key) throws IndexPropertyException {
        synchronized (lock) {
            try {
                switch(key) {
                case JENA_FILE_MODE:
                    return readPropertiesFile().getProperty(INDEX_PROPERTY_JENA_FILE_MODE);
                case INDEX_SIZE:
                    return readPropertiesFile().getProperty(INDEX_PROPERTY_INDEX_SIZE);
                case INDEX_LAST_PERSISTED:
                    return readPropertiesFile().getProperty(INDEX_PROPERTY_LAST_PERSISTED);
                case INDEX_VERSION:
                    return readPropertiesFile().getProperty(INDEX_PROPERTY_INDEX_VERSION);
                case PUBLIC_URL:
                    return readPropertiesFile().getProperty(INDEX_PROPERTY_PUBLIC_URL);
                case TDB_TYPE:
                    return readPropertiesFile().getProperty(INDEX_PROPERTY_TDB_TYPE);
                case VVCGC_LAST_RUN:
                    return readPropertiesFile().getProperty(INDEX_VVCGC_LASTRUN);
                case INDEX_REPOSITORY_ROOT_ID:
                    return readPropertiesFile().getProperty(INDEX_PROPERTY_REPOSITORY_ROOT_ID);
                }
                return null;
            } catch (IOException e) {
                if (log != null) {
                    log.error(NLS.bind(Messages.getServerString("IndexPropertyManager.UnableToReadOrWrite"), indexPropertiesFile)); //$NON-NLS-1$
                }
                throw new IndexPropertyException();
            }
        }
    }

    @SuppressWarnings("nls")
    @Override
    public boolean versionMatches() throws IndexPropertyException {
        String version = null;
        try {
            //Read the version, compare with the expected version  (currently 1.1)
            synchronized (lock) {
                version = readPropertiesFile().getProperty(INDEX_PROPERTY_PROPERTIES_VERSION);
            }
            if (version != null && Float.valueOf(version) == 1.1F) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            if (log != null) {
                log.error(NLS.bind(Messages.getServerString("IndexPropertyManager.UnableToParseVersion"), version, indexPropertiesFile)); //$NON-NLS-1$
            }
            throw new IndexPropertyException();
        } catch (IOException e) {
            if (log != null) {
                log.error(NLS.bind(Messages.getServerString("IndexPropertyManager.UnableToReadOrWrite"), indexPropertiesFile)); //$NON-NLS-1$
            }
            throw new IndexPropertyException();
        }
    }

    /**
     * Callers hold the lock and pass the full set of properties, because opening the
     * FileOutputStream replaces the file's previous contents.
     */
    private void writeIndexPropertiesFile(Properties indexProperties) throws IOException {
        // String.valueOf(1.1F) is "1.1", which Float.valueOf in versionMatches parses back to
        // exactly 1.1F.
        indexProperties.setProperty(INDEX_PROPERTY_PROPERTIES_VERSION, String.valueOf(1.1F));
        // We need to create the index.properties file first, if necessary.
        if (!indexPropertiesFile.exists()) {
            File parentDir = indexPropertiesFile.getParentFile();
            if (!parentDir.exists()) {
                // mkdirs returning false is turned into an IOException, so the calling method logs
                // it and throws IndexPropertyException.
                if (!parentDir.mkdirs()) {
                    throw new IOException("Unable to create index directory"); //$NON-NLS-1$
                }
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(indexPropertiesFile);
            indexProperties.store(fos, null);
        } finally {
            // fos is null only if opening the file failed, in which case there is nothing to flush
            // or close.
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }


    @SuppressWarnings("nls")
    @Override
    public void writePropertyValue(IndexProperty key, String value) throws IndexPropertyException {
        synchronized (lock) {
            try {
                Properties indexProperties = readPropertiesFile();
                internalWriteProperties(indexProperties, key, value);
                writeIndexPropertiesFile(indexProperties);
            } catch (IOException e) {
                if (log != null) {
                    log.error(NLS.bind(Messages.getServerString("IndexPropertyManager.UnableToReadOrWrite"), indexPropertiesFile)); //$NON-NLS-1$
                }
                throw new IndexPropertyException();
            }
        }
    }

    @SuppressWarnings("nls")
    @Override
    public void writePropertyValues(IndexProperty[] keys, String[] values) throws IndexPropertyException {
        synchronized (lock) {
            try {
                if (keys != null && values != null) {
                    Properties indexProperties = readPropertiesFile();
                    if (keys.length != values.length)
                        throw new RuntimeException("invalid use of writePropertiesValue. Keys and values are not matching: keys.length = " + keys.length + " values.length = " + values.length);
                    for (int i = 0; i < keys.length; i++) {
                        internalWriteProperties(indexProperties, keys[i], values[i]);
                    }
                    writeIndexPropertiesFile(indexProperties);
                }
            } catch (IOException e) {
                if (log != null) {
                    log.error(NLS.bind(Messages.getServerString("IndexPropertyManager.UnableToReadOrWrite"), indexPropertiesFile)); //$NON-NLS-1$
                }
                throw new IndexPropertyException();
            }
        }
    }

    /**
     * Translates each IndexProperty into its key in the file; a null value removes that key and a
     * non-null value sets it. Any IndexProperty not listed here leaves the properties unchanged,
     * and nothing reaches disk until the caller writes the file.
     */
    private void internalWriteProperties(Properties indexProperties, IndexProperty key, String value) throws IndexPropertyException {
        switch(key) {
        case JENA_FILE_MODE:
            if (value == null) {
                indexProperties.remove(INDEX_PROPERTY_JENA_FILE_MODE);
            } else {
                indexProperties.setProperty(INDEX_PROPERTY_JENA_FILE_MODE, value);
            }
            break;
        case INDEX_SIZE:
            if (value == null) {
                indexProperties.remove(INDEX_PROPERTY_INDEX_SIZE);
            } else {
                indexProperties.setProperty(INDEX_PROPERTY_INDEX_SIZE, value);
            }
            break;
        case INDEX_LAST_PERSISTED:
            if (value == null) {
                indexProperties.remove(INDEX_PROPERTY_LAST_PERSISTED);
            } else {
                indexProperties.setProperty(INDEX_PROPERTY_LAST_PERSISTED, value);
            }
            break;
        case INDEX_VERSION:
            if (value == null) {
                indexProperties.remove(INDEX_PROPERTY_INDEX_VERSION);
            } else {
                indexProperties.setProperty(INDEX_PROPERTY_INDEX_VERSION, value);
            }
            break;
        case PUBLIC_URL:
            if (value == null) {
                indexProperties.remove(INDEX_PROPERTY_PUBLIC_URL);
            } else {
                indexProperties.setProperty(INDEX_PROPERTY_PUBLIC_URL, value);
            }
            break;
        case TDB_TYPE:
            if (value == null) {
                indexProperties.remove(INDEX_PROPERTY_TDB_TYPE);
            } else {
                indexProperties.setProperty(INDEX_PROPERTY_TDB_TYPE, value);
            }
            break;
        case VVCGC_LAST_RUN:
            if (value == null) {
                indexProperties.remove(INDEX_VVCGC_LASTRUN);
            } else {
                indexProperties.setProperty(INDEX_VVCGC_LASTRUN, value);
            }
            break;
        case INDEX_REPOSITORY_ROOT_ID:
            if (value == null) {
                indexProperties.remove(INDEX_PROPERTY_REPOSITORY_ROOT_ID);
            } else {
                indexProperties.setProperty(INDEX_PROPERTY_REPOSITORY_ROOT_ID, value);
            }
            break;
        }
    }

}
