package com.ibm.team.repository.service.internal.counters;

/* Stand-in for the Jazz framework's ICounterService (host absent): server statistics. */
public interface ICounterService {
	IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String label);

	IRangeCounter createRangeCounter(String group, String name, String label);

	IScalarCounter createScalarCounter(String group, String name, String label);

	void incrementCounter(IScalarCounter counter, long amount);

	void updateCounter(IRangeCounter counter, double value);

	void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value);
}
