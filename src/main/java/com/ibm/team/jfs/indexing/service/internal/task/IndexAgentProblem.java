/*
 * Bit flags for an index agent's problems, combined with bitwise OR and tested against the masks.
 * Every error flag is in ErrorMask (0x7F). WarningMask is 0, so no flag counts as a warning.
 * CannotConnectMask (0x79) leaves out ErrorStoppedIndexing and DatabaseUnreachable.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

public interface IndexAgentProblem {

    int NoProblem = 0;
    
	int IndexAheadOfDatabase = 0x0001;
	
	int ErrorStoppedIndexing = 0x0002;

	int DatabaseUnreachable = 0x0004;
	
	int IndexMismatch = 0x0008;
	
	int CorruptedIndex = 0x0010;
	
	int MajorVersionMismatch = 0x0020;

	int MajorVersionMismatchMergeRequired = 0x0040;

    int ErrorMask = IndexMismatch | CorruptedIndex | MajorVersionMismatch | MajorVersionMismatchMergeRequired | ErrorStoppedIndexing | DatabaseUnreachable | IndexAheadOfDatabase;

    int WarningMask = NoProblem;

    int CannotConnectMask = IndexAheadOfDatabase | IndexMismatch | CorruptedIndex | MajorVersionMismatch | MajorVersionMismatchMergeRequired;
}
