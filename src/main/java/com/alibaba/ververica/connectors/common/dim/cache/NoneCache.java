package com.alibaba.ververica.connectors.common.dim.cache;

/**
 * The cache of strategy None: it keeps nothing, so every lookup asks the table.
 */
public class NoneCache<K, V> implements Cache<K, V> {

	@Override
	public V get(K key) {
		return null;
	}

	@Override
	public void put(K key, V value) {
	}
}
