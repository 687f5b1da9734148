/* Stand-in for the JFS SDK's JfsRuntimeException (host absent): the unchecked base of JFS errors. */
package com.ibm.team.jfs.sdk.common;

public class JfsRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JfsRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
