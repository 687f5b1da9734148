/* Stand-in for the JFS framework's HttpNotFoundException (host absent): HTTP 404. */
package com.ibm.team.jfs.app.http;

public class HttpNotFoundException extends JfsHttpException {
	private static final long serialVersionUID = 1L;

	public HttpNotFoundException(String message) {
		super(404, message, null);
	}

	public HttpNotFoundException(String message, Throwable cause) {
		super(404, message, cause);
	}
}
