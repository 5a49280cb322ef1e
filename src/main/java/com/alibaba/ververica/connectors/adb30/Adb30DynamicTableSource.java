/*
 * Provides a lookup-only table source for dimension joins against the configured table. The
 * constructor validates the required options and builds the cache configuration once from the same
 * config. getLookupRuntimeProvider turns the planner's join-key index paths into column names. It
 * then chooses one of two fetchers: a full-table cache loader when the cache strategy is
 * all-cache, or a per-key fetcher that uses the cache strategy otherwise. Either fetcher is
 * wrapped in a LookupFunctionWrapper.
 */
package com.alibaba.ververica.connectors.adb30;

import com.alibaba.ververica.connectors.adb30.dim.Adb30AllCacheRowFetcher;
import com.alibaba.ververica.connectors.adb30.dim.Adb30RowFetcher;
import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.util.Preconditions;

import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_JOIN_MAX_ROWS;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_MAX_RETRY_TIMES;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.TABLE_NAME;
import static com.alibaba.ververica.connectors.common.dim.cache.CacheConfig.createCacheConfig;

public class Adb30DynamicTableSource implements LookupTableSource {

	private final TableSchema tableSchema;
	/**
	 * Derived in the constructor, so copy rebuilds it from the same config.
	 */
	private final CacheConfig cacheConfig;
	private final ReadableConfig config;

	public Adb30DynamicTableSource(ReadableConfig config, TableSchema tableSchema) {
		this.config = config;
		this.tableSchema = tableSchema;
		Adb30Options.validateRequiredConfigOptions(config);

		// 创建cache配置
		this.cacheConfig = createCacheConfig(config);
	}

	@Override
	public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {
		String tableName = config.get(TABLE_NAME);
		int maxRetryTimes = config.get(OPTIONAL_MAX_RETRY_TIMES);
		int maxFetchRows = config.get(OPTIONAL_JOIN_MAX_ROWS);

		// 只支持non nested join keys
		String[] keyNames = new String[context.getKeys().length];
		// Each key arrives as an index path into the schema. Only paths of length one are allowed.
		// With fields [id, name, age] and keys {{2}, {0}}, keyNames becomes [age, id].
		for (int i = 0; i < keyNames.length; i++) {
			int[] innerKeyArr = context.getKeys()[i];
			Preconditions.checkArgument(innerKeyArr.length == 1,
					"JDBC only support non-nested look up keys");
			keyNames[i] = tableSchema.getFieldNames()[innerKeyArr[0]];
		}
		// In all-cache mode the whole table is reloaded on the TTL from the cache strategy. The
		// time-range blacklist and the scan limit are passed to the reload config.
		if (cacheConfig.getCacheStrategy().isAllCache()) {
			// full load
			CacheAllReloadConf reloadConf = new CacheAllReloadConf(
					cacheConfig.getTimeRangeBlacklist(), cacheConfig.getCacheScanLimit(),
					cacheConfig.getCacheStrategy().getTtlMs());
			return TableFunctionProvider.of(
					new LookupFunctionWrapper(new Adb30AllCacheRowFetcher(
					tableName, tableSchema, keyNames, reloadConf, maxRetryTimes, maxFetchRows, config)));
		} else {
			// The per-key fetcher receives the cache strategy itself; maxJoinRows (default 1024)
			// is passed to both fetchers.
			return TableFunctionProvider.of(
					new LookupFunctionWrapper(new Adb30RowFetcher(
					tableName, tableSchema, keyNames, cacheConfig.getCacheStrategy(),
					maxRetryTimes, maxFetchRows, config)));
		}
	}

	@Override
	public DynamicTableSource copy() {
		return new Adb30DynamicTableSource(
			this.config, tableSchema);
	}

	@Override
	public String asSummaryString() {
		return Adb30Options.CONNECTOR_TYPE;
	}

}
