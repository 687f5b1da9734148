package com.ibm.team.repository.common.query.ast;

/* Stand-in for the Jazz framework's IPredicate (host absent): a query condition. */
public interface IPredicate {
	IPredicate _and(IPredicate other);
}
