/*
 * A config can only be built through createCacheConfig. It reads the cache type and TTL to pick
 * the strategy, and it stores the reload blacklist and scan limit as given, without parsing or
 * checking them.
 */
package com.alibaba.ververica.connectors.common.dim.cache;

import com.alibaba.ververica.connectors.common.dim.DimOptions;

import org.apache.flink.configuration.ReadableConfig;

/**
 * The cache settings of a dimension table, read from its options.
 */
public class CacheConfig {

	private final CacheStrategy cacheStrategy;

	private final String timeRangeBlacklist;

	private final int cacheScanLimit;

	private CacheConfig(CacheStrategy cacheStrategy, String timeRangeBlacklist, int cacheScanLimit) {
		this.cacheStrategy = cacheStrategy;
		this.timeRangeBlacklist = timeRangeBlacklist;
		this.cacheScanLimit = cacheScanLimit;
	}

	public static CacheConfig createCacheConfig(ReadableConfig config) {
		String cacheType = config.get(DimOptions.CACHE_TYPE);
		long ttlMs = config.get(DimOptions.CACHE_TTL);
		CacheStrategy cacheStrategy;
		// The type matches ignoring case, so "all" and "Lru" are accepted. The same TTL value is
		// used by both ALL and LRU.
		if ("ALL".equalsIgnoreCase(cacheType)) {
			cacheStrategy = CacheStrategy.all(ttlMs);
		} else if ("LRU".equalsIgnoreCase(cacheType)) {
			cacheStrategy = CacheStrategy.lru(
					config.get(DimOptions.MAX_CACHE_SIZE), ttlMs, config.get(DimOptions.CACHE_EMPTY));
		} else if ("None".equalsIgnoreCase(cacheType)) {
			// None ignores any size, TTL or cacheEmpty options that were set.
			cacheStrategy = CacheStrategy.none();
		} else {
			// Any other spelling throws here, so a bad cache option fails before a cache or reload
			// is set up.
			throw new IllegalArgumentException(String.format(
					"Unsupported %s '%s', it should be None, LRU or ALL.", DimOptions.CACHE_TYPE.key(), cacheType));
		}
		return new CacheConfig(cacheStrategy,
				config.get(DimOptions.CACHE_RELOAD_TIME_BLACKLIST),
				config.get(DimOptions.CACHE_SCAN_LIMIT));
	}

	public CacheStrategy getCacheStrategy() {
		return cacheStrategy;
	}

	public String getTimeRangeBlacklist() {
		return timeRangeBlacklist;
	}

	public int getCacheScanLimit() {
		return cacheScanLimit;
	}
}
