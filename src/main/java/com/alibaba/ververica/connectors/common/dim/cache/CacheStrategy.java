/*
 * Instances come only from the factory methods. all forces maxSize to Long.MAX_VALUE and
 * cacheEmpty to true, none sets size and TTL to 0, and lru keeps its arguments exactly as given.
 */
package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

/**
 * Which cache a dimension table keeps: none, LRU or all of the table.
 */
public class CacheStrategy implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean allCache;

	/** The rows an LRU cache holds; 0 keeps nothing. */
	private final long maxSize;

	private final long ttlMs;

	private final boolean cacheEmpty;

	private CacheStrategy(boolean allCache, long maxSize, long ttlMs, boolean cacheEmpty) {
		this.allCache = allCache;
		this.maxSize = maxSize;
		this.ttlMs = ttlMs;
		this.cacheEmpty = cacheEmpty;
	}

	public static CacheStrategy all() {
		// With a TTL of Long.MAX_VALUE ms, the fixed-delay schedule for ALL caches loads once and
		// in practice never again.
		return all(Long.MAX_VALUE);
	}

	public static CacheStrategy all(long ttlMs) {
		return new CacheStrategy(true, Long.MAX_VALUE, ttlMs, true);
	}

	public static CacheStrategy lru(long maxSize, long ttlMs, boolean cacheEmpty) {
		return new CacheStrategy(false, maxSize, ttlMs, cacheEmpty);
	}

	public static CacheStrategy none() {
		return new CacheStrategy(false, 0, 0, false);
	}

	public boolean isAllCache() {
		return allCache;
	}

	public boolean isNoneCache() {
		// An LRU strategy with a size of 0 or less also counts as none, so lru(0, 1000, true)
		// leads CacheFactory to hand out a NoneCache.
		return !allCache && maxSize <= 0;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public long getTtlMs() {
		return ttlMs;
	}

	public boolean isCacheEmpty() {
		return cacheEmpty;
	}
}
