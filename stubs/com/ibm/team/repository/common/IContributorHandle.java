package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's IContributorHandle (host absent): a handle on a user. */
public interface IContributorHandle extends IItemHandle {
}
