/*
 * Bit flags for problems found with index storage; they can be OR-ed together, ErrorMask selects
 * the four error flags and WarningMask the unclean-shutdown flag.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

public interface ConnectionProblem {
	public static final int NoProblem= 0;
	public static final int ReadWritePermisssions= 1;
	public static final int PublicUrlChanged= 2;
	public static final int IndexVersionAhead= 4;
	public static final int StorageLocked= 8;
	public static final int NotGraceFullyShutdown= 16;
	
	public static final int ErrorMask= ReadWritePermisssions | 
		PublicUrlChanged | IndexVersionAhead | StorageLocked;
	
	public static final int WarningMask= NotGraceFullyShutdown;
}
