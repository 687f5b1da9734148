/* Stand-in for the JFS framework's HttpServiceUnavailableException (host absent): HTTP 503. */
package com.ibm.team.jfs.app.http;

public class HttpServiceUnavailableException extends JfsHttpException {
	private static final long serialVersionUID = 1L;

	public HttpServiceUnavailableException(String message) {
		super(503, message, null);
	}
}
