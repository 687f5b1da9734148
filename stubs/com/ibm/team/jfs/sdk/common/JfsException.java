/* Stand-in for the JFS SDK's JfsException (host absent): the checked base of JFS errors. */
package com.ibm.team.jfs.sdk.common;

public class JfsException extends Exception {
	private static final long serialVersionUID = 1L;

	public JfsException(String message) {
		super(message);
	}
}
