/* Stand-in for the JFS framework's Http (host absent): HTTP header helpers. */
package com.ibm.team.jfs.internal.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Http {
	public enum Method {
		GET, HEAD, POST, PUT, DELETE
	}

	/** The outcome of checking a request's conditional headers. */
	public static class ValidationResponse {
		public int statusCode;
		public String message;

		public ValidationResponse(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = message;
		}

		public boolean isValid() {
			return statusCode < 300;
		}
	}

	private Http() {
	}

	public static void setLastModified(HttpServletResponse response, Date date) {
		response.setDateHeader("Last-Modified", date.getTime());
	}

	public static void setLocation(HttpServletResponse response, String location) {
		response.setHeader("Location", location);
	}

	public static void setContentTypeAndCharset(HttpServletResponse response, String contentType, String charset) {
		response.setContentType(contentType + ";charset=" + charset);
	}

	/** The request's charset, UTF-8 if it names none. */
	public static String getCharacterEncoding(HttpServletRequest request) {
		String charset = request.getCharacterEncoding();
		return charset == null ? "UTF-8" : charset;
	}

	/** All values of a header, comma-separated values split, or {@code defaultValue} if it is absent. */
	public static String[] getHeaders(String name, HttpServletRequest request, String[] defaultValue) {
		List<String> values = new ArrayList<String>();
		for (Enumeration<String> e = request.getHeaders(name); e != null && e.hasMoreElements();)
			for (String v : e.nextElement().split(","))
				if (v.trim().length() > 0)
					values.add(v.trim());
		return values.isEmpty() ? defaultValue : values.toArray(new String[values.size()]);
	}

	public static void sendMethodNotAllowed(HttpServletResponse response, Method[] allowed) throws IOException {
		StringBuilder b = new StringBuilder();
		for (Method m : allowed)
			b.append(b.length() == 0 ? "" : ", ").append(m);
		response.setHeader("Allow", b.toString());
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/** The names and addresses of this host. */
	public static List<String> getSystemLocalNames() {
		List<String> names = new ArrayList<String>();
		try {
			names.add(InetAddress.getLocalHost().getHostName());
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					names.add(a.getHostAddress());
		} catch (IOException e) {
			// what could not be read is left out
		}
		return names;
	}
}
