/* Stand-in for the JFS SDK's UnusableIndicesException (host absent): the indexes cannot be searched. */
package com.ibm.team.jfs.sdk.common;

public class UnusableIndicesException extends ServiceUnavailableException {
	private static final long serialVersionUID = 1L;

	public UnusableIndicesException(String message) {
		super(message);
	}
}
