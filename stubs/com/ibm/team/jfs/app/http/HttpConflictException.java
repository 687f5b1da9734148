/* Stand-in for the JFS framework's HttpConflictException (host absent): HTTP 409. */
package com.ibm.team.jfs.app.http;

public class HttpConflictException extends JfsHttpException {
	private static final long serialVersionUID = 1L;

	public HttpConflictException(String message) {
		super(409, message, null);
	}
}
