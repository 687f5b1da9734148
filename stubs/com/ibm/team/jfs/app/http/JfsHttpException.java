/* Stand-in for the JFS framework's JfsHttpException (host absent): an I/O failure that carries the HTTP status to answer. */
package com.ibm.team.jfs.app.http;

import java.io.IOException;

public class JfsHttpException extends IOException {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public JfsHttpException(int statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
