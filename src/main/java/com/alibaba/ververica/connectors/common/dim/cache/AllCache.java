package com.alibaba.ververica.connectors.common.dim.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The cache of strategy ALL: the whole table, shared by all parallel lookups of one table. A load
 * fills a fresh map, which lookups read only once it is switched in.
 */
public class AllCache<K, V> implements Cache<K, V> {

	/** Set by the one lookup instance that schedules the reloads. */
	public final AtomicBoolean isRegisteredTimer = new AtomicBoolean(false);

	/** Lookups read under the read lock; the switch to a new load takes the write lock. */
	public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private volatile Map<K, V> cache = Collections.emptyMap();

	protected volatile Map<K, V> tempCache = new HashMap<>();

	private volatile boolean loaded = false;

	private volatile Exception exception = null;

	private volatile ScheduledFuture<?> scheduledFuture;

	/** Starts a load into a fresh map. */
	public void initialize() {
		tempCache = new HashMap<>();
	}

	public Map<K, V> getTempCache() {
		return tempCache;
	}

	/** Makes the map of the last load the one that lookups read. */
	public void switchCache() {
		lock.writeLock().lock();
		try {
			cache = tempCache;
			loaded = true;
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public V get(K key) {
		return cache.get(key);
	}

	/** Puts into the load in progress. */
	@Override
	public void put(K key, V value) {
		tempCache.put(key, value);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Throws the error that a load recorded, else tells whether a load has been switched in. */
	public boolean isLoadedOrThrowException() throws Exception {
		if (exception != null) {
			throw exception;
		}
		return loaded;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public ScheduledFuture<?> getScheduledFuture() {
		return scheduledFuture;
	}

	public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
		this.scheduledFuture = scheduledFuture;
	}
}
