/* Stand-in for the JFS framework's HttpForbiddenException (host absent): HTTP 403. */
package com.ibm.team.jfs.app.http;

public class HttpForbiddenException extends JfsHttpException {
	private static final long serialVersionUID = 1L;

	public HttpForbiddenException(String message) {
		super(403, message, null);
	}
}
