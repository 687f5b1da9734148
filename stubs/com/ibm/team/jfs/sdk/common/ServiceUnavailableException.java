/* Stand-in for the JFS SDK's ServiceUnavailableException (host absent): the service cannot answer now (HTTP 503). */
package com.ibm.team.jfs.sdk.common;

public class ServiceUnavailableException extends JfsException {
	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(String message) {
		super(message);
	}
}
