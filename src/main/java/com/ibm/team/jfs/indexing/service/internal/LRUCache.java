package com.ibm.team.jfs.indexing.service.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most cacheSize entries; the eldest entry (least recently
 * accessed when accessOrder is true) is dropped first. Not thread-safe.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int cacheSize;

	public LRUCache(int initialCapacity, int cacheSize, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
		this.cacheSize = cacheSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > this.cacheSize;
	}
}
