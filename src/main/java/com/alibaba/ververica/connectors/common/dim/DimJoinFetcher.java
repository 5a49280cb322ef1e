package com.alibaba.ververica.connectors.common.dim;

import com.alibaba.ververica.connectors.common.dim.cache.AllCache;
import com.alibaba.ververica.connectors.common.dim.cache.Cache;
import com.alibaba.ververica.connectors.common.dim.cache.CacheFactory;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.functions.AbstractRichFunction;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.shaded.guava18.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

/**
 * Base of the functions that fetch the rows of a dimension table for a lookup key, keeping them in
 * the cache of the given strategy.
 */
public abstract class DimJoinFetcher<T> extends AbstractRichFunction {

	private static final long serialVersionUID = 1L;

	protected final String sqlTableName;

	protected final CacheStrategy cacheStrategy;

	/** Read the i-th lookup key from the row of key values, and from a row of the table. */
	private final RowData.FieldGetter[] keyRowGetters;
	private final RowData.FieldGetter[] tableRowGetters;

	protected transient Cache<Object, T> cache;

	protected transient AllCache<Object, T> allCacheHandler;

	protected CacheAllReloadConf reloadConf;

	private SerializableRunnable allCacheReloadRunner;

	private transient ScheduledExecutorService reloadExecutor;

	public DimJoinFetcher(String sqlTableName, RowType rowType, String[] lookupKeys, CacheStrategy cacheStrategy) {
		this.sqlTableName = sqlTableName;
		this.cacheStrategy = cacheStrategy;
		this.keyRowGetters = new RowData.FieldGetter[lookupKeys.length];
		this.tableRowGetters = new RowData.FieldGetter[lookupKeys.length];
		for (int i = 0; i < lookupKeys.length; i++) {
			int fieldIndex = rowType.getFieldIndex(lookupKeys[i]);
			LogicalType keyType = rowType.getTypeAt(fieldIndex);
			keyRowGetters[i] = RowData.createFieldGetter(keyType, i);
			tableRowGetters[i] = RowData.createFieldGetter(keyType, fieldIndex);
		}
	}

	public abstract void openConnection(Configuration parameters);

	public abstract void closeConnection();

	public abstract boolean hasPrimaryKey();

	/** Sets what loads the whole table into an ALL cache, and when. */
	public void setAllCacheReloadRunner(SerializableRunnable runner, CacheAllReloadConf reloadConf) {
		this.allCacheReloadRunner = runner;
		this.reloadConf = reloadConf;
	}

	/** The cache key of a row of lookup key values, or null when one of them is null. */
	public Object getSourceKey(RowData keyRow) {
		List<Object> key = readKey(keyRow, keyRowGetters);
		return key.contains(null) ? null : key;
	}

	/** The cache key of a row of the table: its lookup key fields. */
	public Object prepareCacheKey(RowData resultRow) {
		return readKey(resultRow, tableRowGetters);
	}

	private static List<Object> readKey(RowData row, RowData.FieldGetter[] getters) {
		List<Object> key = new ArrayList<>(getters.length);
		for (RowData.FieldGetter getter : getters) {
			key.add(getter.getFieldOrNull(row));
		}
		return key;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void open(Configuration parameters) throws Exception {
		super.open(parameters);
		cache = (Cache<Object, T>) CacheFactory.getInstance().getCache(sqlTableName, cacheStrategy, hasPrimaryKey());
		openConnection(parameters);
		if (cacheStrategy.isAllCache()) {
			allCacheHandler = (AllCache<Object, T>) cache;
			// The parallel instances share the cache, and the first one to open loads it for all.
			if (allCacheHandler.isRegisteredTimer.compareAndSet(false, true)) {
				reloadExecutor = Executors.newSingleThreadScheduledExecutor(
						new ThreadFactoryBuilder().setNameFormat("allCache-reload").setDaemon(true).build());
				allCacheHandler.setScheduledFuture(reloadExecutor.scheduleWithFixedDelay(
						allCacheReloadRunner, 0, reloadConf.ttlMs, TimeUnit.MILLISECONDS));
			}
		}
	}

	@Override
	public void close() throws Exception {
		if (reloadExecutor != null) {
			allCacheHandler.getScheduledFuture().cancel(true);
			reloadExecutor.shutdownNow();
			reloadExecutor = null;
			allCacheHandler.isRegisteredTimer.set(false);
		}
		closeConnection();
		if (cacheStrategy.isAllCache()) {
			CacheFactory.getInstance().removeCache(sqlTableName);
		}
		super.close();
	}
}
