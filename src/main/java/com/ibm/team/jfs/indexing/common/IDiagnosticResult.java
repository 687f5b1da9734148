package com.ibm.team.jfs.indexing.common;

/** The result of a diagnostic, shared with the full-text service, which receives it by reflection. */
public interface IDiagnosticResult {

	void error(String message);

	void warn(String message);

	/** "OK" when nothing was recorded. */
	String getStatus();

	String toDisplayString();
}
