/* Stand-in for the JFS SDK's InternalServerErrorException (host absent): an unexpected failure (HTTP 500). */
package com.ibm.team.jfs.sdk.common;

public class InternalServerErrorException extends JfsRuntimeException {
	private static final long serialVersionUID = 1L;

	public InternalServerErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
