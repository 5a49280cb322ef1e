package com.alibaba.ververica.connectors.common.dim.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the caches of the dimension tables. An ALL cache is shared by all the lookups of one
 * table in this JVM; the other caches belong to the lookup that asked.
 */
public class CacheFactory {

	private static final CacheFactory INSTANCE = new CacheFactory();

	private final ConcurrentHashMap<String, AllCache<?, ?>> allCaches = new ConcurrentHashMap<>();

	public static CacheFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The cache for the strategy. An ALL cache of a table whose lookup key may find several rows
	 * (no valid primary key) is a ListAllCache.
	 */
	public Cache<?, ?> getCache(String tableName, CacheStrategy strategy, boolean hasPrimaryKey) {
		if (strategy.isAllCache()) {
			return allCaches.computeIfAbsent(tableName,
					name -> hasPrimaryKey ? new AllCache<>() : new ListAllCache<>());
		}
		return strategy.isNoneCache() ? new NoneCache<>() : new LruCache<>(strategy);
	}

	public void removeCache(String tableName) {
		allCaches.remove(tableName);
	}
}
