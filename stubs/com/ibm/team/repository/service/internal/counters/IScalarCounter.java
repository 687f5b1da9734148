package com.ibm.team.repository.service.internal.counters;

/* Stand-in for the Jazz framework's IScalarCounter (host absent): a statistics counter handle. */
public interface IScalarCounter {
}
