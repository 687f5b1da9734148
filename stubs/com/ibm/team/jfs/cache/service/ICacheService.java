/* Stand-in for the JFS framework's ICacheService (host absent): a distributed cache of values by region and key. */
package com.ibm.team.jfs.cache.service;

import java.util.concurrent.TimeoutException;

public interface ICacheService {
	Object get(String region, String key) throws TimeoutException;

	void set(String region, String key, Object value) throws TimeoutException;

	void remove(String region, String key) throws TimeoutException;
}
