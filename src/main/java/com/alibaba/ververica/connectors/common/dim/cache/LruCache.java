package com.alibaba.ververica.connectors.common.dim.cache;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.flink.shaded.guava18.com.google.common.cache.CacheBuilder;

/**
 * The cache of strategy LRU: at most maxSize entries, each kept for ttlMs after it was written.
 * An empty result is kept only when the strategy caches empty results.
 */
public class LruCache<K, V> implements Cache<K, V> {

	private final org.apache.flink.shaded.guava18.com.google.common.cache.Cache<K, V> cache;

	private final boolean cacheEmpty;

	public LruCache(CacheStrategy strategy) {
		this.cache = CacheBuilder.newBuilder()
				.maximumSize(strategy.getMaxSize())
				.expireAfterWrite(strategy.getTtlMs(), TimeUnit.MILLISECONDS)
				.build();
		this.cacheEmpty = strategy.isCacheEmpty();
	}

	@Override
	public V get(K key) {
		return cache.getIfPresent(key);
	}

	@Override
	public void put(K key, V value) {
		if (cacheEmpty || !(value instanceof Collection) || !((Collection<?>) value).isEmpty()) {
			cache.put(key, value);
		}
	}
}
