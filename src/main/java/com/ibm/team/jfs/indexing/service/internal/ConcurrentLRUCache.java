package com.ibm.team.jfs.indexing.service.internal;

/**
 * An {@link LRUCache} whose operations synchronize on the cache itself
 * (a get reorders an access-ordered map, so it is synchronized too).
 */
public class ConcurrentLRUCache<K, V> extends LRUCache<K, V> {
	private static final long serialVersionUID = 1L;

	public ConcurrentLRUCache(int initialCapacity, int cacheSize, float loadFactor, boolean accessOrder) {
		super(initialCapacity, cacheSize, loadFactor, accessOrder);
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}
}
