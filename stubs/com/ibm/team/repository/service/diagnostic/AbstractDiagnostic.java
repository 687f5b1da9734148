package com.ibm.team.repository.service.diagnostic;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/* Stand-in for the Jazz framework's AbstractDiagnostic (host absent): a server diagnostic test. */
public abstract class AbstractDiagnostic extends AbstractService {
	public abstract String getId();

	protected abstract void executeTest(IDiagnosticTestResult result, IProgressMonitor monitor) throws TeamRepositoryException;
}
