/* Stand-in for the JFS SDK's ServiceTemporaryUnavailableException (host absent): the service can answer again later. */
package com.ibm.team.jfs.sdk.common;

public class ServiceTemporaryUnavailableException extends ServiceUnavailableException {
	private static final long serialVersionUID = 1L;

	public ServiceTemporaryUnavailableException(String message) {
		super(message);
	}
}
