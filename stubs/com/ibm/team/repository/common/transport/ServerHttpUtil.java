package com.ibm.team.repository.common.transport;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Stand-in for the Jazz framework's ServerHttpUtil (host absent): writes an error response as plain text. */
public class ServerHttpUtil {
	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryUrl,
			int status, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8");
		if (message != null)
			response.getWriter().write(message);
		response.getWriter().flush();
	}

	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryUrl,
			Throwable error, Integer status) throws IOException {
		String message = error.getMessage() != null ? error.getMessage() : error.toString();
		serializeError(request, response, repositoryUrl,
				status != null ? status.intValue() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}
}
