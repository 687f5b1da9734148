/*
 * Runs the indexing service's general index diagnosis and reports its status, attaching the detail
 * text only when something is not OK. The service fills a new DiagnosticResult, whose status
 * decides whether the working copy gets the wrapped display string or an empty description.
 */
package com.ibm.team.jfs.indexing.service.internal.diagnostics;

import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import org.eclipse.core.runtime.IProgressMonitor;

public class IndicesDiagnostics extends AbstractDiagnostic {

	public static final String ID = "com.ibm.team.jfs.indexing.service.internal.diagnostics.IndicesDiagnostics"; //$NON-NLS-1$
	
	@Override
	protected void executeTest(final IDiagnosticTestResult resultWorkingCopy, final IProgressMonitor monitor) throws TeamRepositoryException  {
		// Checked once, before the service call; cancellation during diagnose is not seen here.
		if (monitor.isCanceled())
			return;
		
		DiagnosticResult result = new DiagnosticResult();
		IHttpIndexingService httpIndexService = getService(IHttpIndexingService.class);
		httpIndexService.diagnose(result);
		String diagnostic_string = result.toDisplayString();
		String status = result.getStatus();
		
		resultWorkingCopy.setStatus(result.getStatus());
		// The comparison is case-sensitive and null-safe: any status other than exactly "OK",
		// including null, gets the wrapped detail text.
		if (!"OK".equals(status)) {
			resultWorkingCopy.setLongStatusDescription("<div>" + diagnostic_string + "</div>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			// A passing run gets an empty description rather than the display string.
			resultWorkingCopy.setLongStatusDescription("");
		}
	}

	public String getId() {
		return ID;
	}

}
