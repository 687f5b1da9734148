/*
 * A Task subtype for index compaction that adds nothing to Task; Task.newIndexesCompactionTask
 * builds it with kind K_INDEXES_COMPACTION.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public class IndexesCompaction extends Task {

	protected IndexesCompaction(String resourceURI, int kind, long timestamp) {
		super(resourceURI, kind, timestamp);
	}

}
