package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's IAuditableHandle (host absent): a handle on an item with a history of states. */
public interface IAuditableHandle extends IItemHandle {
}
