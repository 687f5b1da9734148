/* Stand-in for the JFS framework's IndexUtil (host absent): facts about the indexes of applications. */
package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;

public final class IndexUtil {
	private IndexUtil() {
	}

	/** Whether the application of that consumer key keeps private indexes (IllegalArgumentException: unknown key). */
	public static boolean isPrivateApp(String consumerKey, IOAuthProviderService oauth) throws TeamRepositoryException {
		return oauth.isConsumerPrivate(consumerKey);
	}
}
