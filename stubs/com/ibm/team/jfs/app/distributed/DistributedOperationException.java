/* Stand-in for the JFS framework's DistributedOperationException (host absent): a failure of a distributed map or value. */
package com.ibm.team.jfs.app.distributed;

import com.ibm.team.repository.common.TeamRepositoryException;

public class DistributedOperationException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public DistributedOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
