package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.transport.ITeamRestService;

/* Stand-in for the Jazz framework's TeamRawService (host absent): a service answering HTTP requests below its path
 * (GET and POST, which its subclasses override); a method with no perform_<METHOD> gets 405 from the host's dispatcher. */
public abstract class TeamRawService extends AbstractService implements ITeamRestService {
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/** The current user: there is no sign-in, every request acts as the administrator. */
	protected IContributorHandle getAuthenticatedContributor() {
		ContributorHandle admin = new ContributorHandle();
		admin.setItemId(Contributor.ADMIN_UUID);
		return admin;
	}
}
