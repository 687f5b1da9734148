/*
 * Records what is known about one index store: the last processed timestamp with the resource URIs
 * seen at it, plus an optional mismatched index version. Four shared instances act as markers for
 * stores that cannot be connected, are corrupted, lack a timestamp or are empty, and callers
 * compare against them by identity. toString checks those markers and the version mismatch before
 * it falls back to printing the formatted timestamp and the URI list.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.app.http.util.DateFormatterUtil;

import java.sql.Timestamp;
import java.util.List;

public class IndexStoreInfo {

	private long lastProcessedTimestamp;
	private List<String> lastProcessedTimestampURIs;
	// -1 means no version mismatch has been recorded
	private float mismatchedIndexVersion = -1.0F;
	
	public final static IndexStoreInfo UNCONNECTABLE_INDEX = new IndexStoreInfo();
	
	public final static IndexStoreInfo CORRUPTED_DISK_INDEX = new IndexStoreInfo();
	
	public final static IndexStoreInfo TIMESTAMP_MISSING_IN_INDEX = new IndexStoreInfo();
	
	public final static IndexStoreInfo EMPTY_DISK_INDEX = new IndexStoreInfo();

	public long getLastProcessedTimestamp() {
		return lastProcessedTimestamp;
	}

	/**
	 * Returns the mismatched version, or -1 when none was recorded.
	 */
	public float getIndexVersion() {
		return mismatchedIndexVersion;
	}

	public List<String> getLastProcessedTimestampURIs() {
		return lastProcessedTimestampURIs;
	}
	
	/**
	 * True once setIndexVersion is given any value other than -1, so setIndexVersion(-1) clears
	 * the mismatch.
	 */
	public boolean indexVersionMismatch() {
		if (mismatchedIndexVersion != -1.0F)
			return true;
		return false;
	}

	public void setIndexVersion(float indexVersion) {
		this.mismatchedIndexVersion = indexVersion;
	}

	public void setLastProcessedTimestamp(long timestamp) {
		this.lastProcessedTimestamp = timestamp;
	}

	public void setLastProcessedTimestampURIs(List<String> uris) {
		this.lastProcessedTimestampURIs = uris;
	}

	public String toString(){
		if (this == CORRUPTED_DISK_INDEX)  
			return "IndexStoreInfo[CORRUPTED_DISK_INDEX]"; //$NON-NLS-1$
		// Checked after the corrupted marker, so any other marker with a version set prints as a
		// mismatch.
		if (indexVersionMismatch())  
			return "IndexStoreInfo[INDEX_VERSION_MISMATCH]"; //$NON-NLS-1$
		if (this == TIMESTAMP_MISSING_IN_INDEX)  
			return "IndexStoreInfo[TIMESTAMP_MISSING_IN_INDEX]";	 //$NON-NLS-1$
		if (this == EMPTY_DISK_INDEX)  
			return "IndexStoreInfo[EMPTY_DISK_INDEX]";	 //$NON-NLS-1$
		// Plain case: timestamp 0 prints the epoch in XSD form, followed by the URI list as
		// List.toString renders it.
		return new StringBuilder("IndexStoreInfo[timestamp:")  //$NON-NLS-1$
			.append(DateFormatterUtil.formatTimeXSD(new Timestamp(lastProcessedTimestamp))) 
			.append("][uris:") //$NON-NLS-1$
			.append(lastProcessedTimestampURIs)
			.append("]").toString(); //$NON-NLS-1$
	}
}
