package com.ibm.team.repository.service.diagnostic;

/* Stand-in for the Jazz framework's IDiagnosticTestResult (host absent): the result a diagnostic fills in. */
public interface IDiagnosticTestResult {
	void setStatus(String status);

	/** An HTML fragment. */
	void setLongStatusDescription(String description);
}
