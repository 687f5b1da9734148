/* Stand-in for the JFS framework's HttpBadRequestException (host absent): HTTP 400. */
package com.ibm.team.jfs.app.http;

public class HttpBadRequestException extends JfsHttpException {
	private static final long serialVersionUID = 1L;

	public HttpBadRequestException(String message) {
		super(400, message, null);
	}
}
