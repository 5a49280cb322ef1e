package com.alibaba.ververica.connectors.common.dim.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * An ALL cache for a table whose lookup key may find several rows: each key holds a list.
 */
public class ListAllCache<K, V> extends AllCache<K, List<V>> {

	public void append(K key, List<V> rows) {
		tempCache.computeIfAbsent(key, k -> new ArrayList<>()).addAll(rows);
	}
}
