package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's IItemHandle (host absent): the base of all item handles. */
public interface IItemHandle {
	UUID getItemId();

	boolean hasFullState();
}
