package com.alibaba.ververica.connectors.common.dim.cache;

/**
 * The rows of a dimension table that a lookup keeps, by lookup key.
 */
public interface Cache<K, V> {

	/** The cached value, or null when the key is not cached. */
	V get(K key);

	void put(K key, V value);
}
