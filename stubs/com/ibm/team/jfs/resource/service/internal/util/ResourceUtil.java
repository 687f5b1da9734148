/* Stand-in for the JFS framework's ResourceUtil (host absent): facts about resource states. */
package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;

public final class ResourceUtil {
	private ResourceUtil() {
	}

	/** The id of the uncommitted change a state belongs to, null for a committed state. */
	public static Object getChangeId(IResource resource) {
		return resource instanceof ResourceImpl ? ((ResourceImpl) resource).getChangeId() : null;
	}
}
