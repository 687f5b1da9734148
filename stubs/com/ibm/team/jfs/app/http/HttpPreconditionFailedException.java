/* Stand-in for the JFS framework's HttpPreconditionFailedException (host absent): HTTP 412. */
package com.ibm.team.jfs.app.http;

public class HttpPreconditionFailedException extends JfsHttpException {
	private static final long serialVersionUID = 1L;

	public HttpPreconditionFailedException() {
		super(412, "Precondition Failed", null);
	}
}
