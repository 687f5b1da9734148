/* Stand-in for the JFS framework's HttpInternalServerErrorException (host absent): HTTP 500. */
package com.ibm.team.jfs.app.http;

public class HttpInternalServerErrorException extends JfsHttpException {
	private static final long serialVersionUID = 1L;

	public HttpInternalServerErrorException(String message) {
		super(500, message, null);
	}
}
