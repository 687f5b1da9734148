/* Stand-in for the JFS framework's ICachedContentService (host absent): makes temporary blobs. */
package com.ibm.team.jfs.cache.service;

import java.io.IOException;

public interface ICachedContentService {
	/** @param sizeHint expected length in bytes, -1 if unknown */
	CachedContent createCachedContent(long sizeHint) throws IOException;
}
