/*
 * Runs the indexing service's unused-version cleanup diagnosis and copies the result into the
 * diagnostic framework's working copy. A fresh DiagnosticResult is filled by the service, and its
 * status and display text are then written to the working copy.
 */
package com.ibm.team.jfs.indexing.service.internal.diagnostics;

import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import org.eclipse.core.runtime.IProgressMonitor;

public class CleanUpUnusedVersionsDiagnostics extends AbstractDiagnostic {
	
	public static final String ID = "com.ibm.team.jfs.indexing.service.internal.diagnostics.CleanUpUnusedVersionsDiagnostics";  //$NON-NLS-1$

	@Override
	protected void executeTest(IDiagnosticTestResult resultWorkingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		// A cancelled run returns before the service is asked, so the working copy gets no status
		// or description at all.
		if (monitor.isCanceled())
			return;
		
		DiagnosticResult result = new DiagnosticResult();
		IHttpIndexingService httpIndexService = getService(IHttpIndexingService.class);
		httpIndexService.diagnoseUnusedVersionsCleanUp(result);
		String diagnostic_string = result.toDisplayString();
		resultWorkingCopy.setStatus(result.getStatus());

		// The description is always set, even when the status is good, unlike IndicesDiagnostics,
		// which clears it for an OK status.
		resultWorkingCopy.setLongStatusDescription("<div>" + diagnostic_string + "</div>");  //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getId() {
		return ID;
	}

}
