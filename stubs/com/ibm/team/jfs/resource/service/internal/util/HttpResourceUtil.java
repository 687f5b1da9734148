/* Stand-in for the JFS framework's HttpResourceUtil (host absent): HTTP views of resource states. */
package com.ibm.team.jfs.resource.service.internal.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.impl.ItemImpl;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.IServerDescriptionService;

public final class HttpResourceUtil {
	private HttpResourceUtil() {
	}

	/** The URI of this state: "uri?revision=stateId". */
	public static String getRevisionURI(IResource resource) {
		return resource.getUri() + "?revision=" + resource.getStateId().getUuidValue();
	}

	/** The entity tag of this state: its quoted state id. */
	public static String getETag(IResource resource) {
		return '"' + resource.getStateId().getUuidValue() + '"';
	}

	public static void setETag(HttpServletResponse response, IItem item) {
		response.setHeader("ETag", '"' + ((ItemImpl) item).getStateId().getUuidValue() + '"');
	}

	/** Fails with 503 while the server's public URI is not set. */
	public static void assertPublicUrlIsSet(IServerDescriptionService service) throws JfsHttpException {
		String root = service.getPublicUriRoot();
		if (root == null || root.length() == 0)
			throw new HttpServiceUnavailableException("The public URI of the server is not set");
	}

	/** Checks that the conditional headers of a request parse: dates, and entity-tag lists ("*" or quoted tags); 400 if not. */
	public static Http.ValidationResponse validateConditionalHeaders(HttpServletRequest request, boolean isWrite) {
		String[] headers = { "If-Modified-Since", "If-Unmodified-Since" };
		for (String h : headers) {
			try {
				request.getDateHeader(h);
			} catch (IllegalArgumentException e) {
				return new Http.ValidationResponse(HttpServletResponse.SC_BAD_REQUEST, "Invalid " + h + " header");
			}
		}
		for (String h : new String[] { "If-Match", "If-None-Match" }) {
			String value = request.getHeader(h);
			if (value != null && !value.trim().matches("\\*|(W/)?\"[^\"]*\"(\\s*,\\s*(W/)?\"[^\"]*\")*"))
				return new Http.ValidationResponse(HttpServletResponse.SC_BAD_REQUEST, "Invalid " + h + " header");
		}
		return new Http.ValidationResponse(HttpServletResponse.SC_OK, null);
	}
}
