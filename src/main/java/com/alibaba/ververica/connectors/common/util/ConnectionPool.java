package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared resources by key, each counted by its users, so that only the last user closes it.
 * Callers synchronize around a check and the put that follows it.
 */
public class ConnectionPool<T> {

	private final Map<String, T> resources = new HashMap<>();

	private final Map<String, Integer> users = new HashMap<>();

	/** Adds a resource with one user. */
	public synchronized void put(String key, T resource) {
		resources.put(key, resource);
		users.put(key, 1);
	}

	/** Returns the resource and counts one more user of it. */
	public synchronized T get(String key) {
		users.computeIfPresent(key, (k, n) -> n + 1);
		return resources.get(key);
	}

	public synchronized boolean contains(String key) {
		return resources.containsKey(key);
	}

	/**
	 * Drops one user of the resource; returns true only when that was the last user and the
	 * resource is removed, so that the caller closes it.
	 */
	public synchronized boolean remove(String key) {
		Integer count = users.get(key);
		if (count == null) {
			return false;
		}
		if (count > 1) {
			users.put(key, count - 1);
			return false;
		}
		users.remove(key);
		resources.remove(key);
		return true;
	}
}
