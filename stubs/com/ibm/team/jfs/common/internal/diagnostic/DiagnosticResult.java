/* Stand-in for the JFS framework's DiagnosticResult (host absent): the warnings and errors a diagnostic found. */
package com.ibm.team.jfs.common.internal.diagnostic;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.jfs.indexing.common.IDiagnosticResult;

public class DiagnosticResult implements IDiagnosticResult {
	public static final String OK = "OK", WARNING = "WARNING", ERROR = "ERROR";
	private final List<String> messages = new ArrayList<String>();
	private String status = OK;

	public synchronized void warn(String message) {
		messages.add(message);
		if (status == OK)
			status = WARNING;
	}

	public synchronized void error(String message) {
		messages.add(message);
		status = ERROR;
	}

	/** "OK", "WARNING" or "ERROR": the worst recorded. */
	public synchronized String getStatus() {
		return status;
	}

	/** The messages, one paragraph each. */
	public synchronized String toDisplayString() {
		StringBuilder b = new StringBuilder();
		for (String m : messages)
			b.append("<p>").append(m).append("</p>");
		return b.toString();
	}
}
